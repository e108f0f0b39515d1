// Stand-in for the tracking server: the app's REST API, its JWT tokens and S3-style uploads, answered from data.json.
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves GET replies of data.json by path (strings starting with "/" made absolute with baseUrl(),
 * "@mqttPort@" replaced), token auth, recorded POST reports and, outside /api/, stored objects.
 */
public class TrackingServer {

    public static final String FIRMWARE_ZIP = "/firmware/smarttag-2.1.0.zip";
    private static final long TOKEN_TTL_MS = 3600000;

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer http;
    private final Path dataFile;
    private volatile JsonNode data;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> reports = new ConcurrentHashMap<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private volatile int mqttPort = 1883;
    private volatile boolean tokenless;

    public TrackingServer(int port) throws IOException {
        this(port, Paths.get("stubs/server/data.json"));
    }

    public TrackingServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        data = mapper.readTree(dataFile.toFile());
        objects.put(FIRMWARE_ZIP, firmwareZip());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        TrackingServer server = new TrackingServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1)
            server.setMqttPort(Integer.parseInt(args[1]));
        server.start();
        System.out.println(server.baseUrl());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** "http://127.0.0.1:<port>/", the value for both devtrack.server and devtrack.portal. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Broker port written into the project config and the engine details. */
    public void setMqttPort(int port) {
        mqttPort = port;
    }

    /** While set, a granted auth or refresh answers 200 with no token in its body. */
    public void setTokenless(boolean tokenless) {
        this.tokenless = tokenless;
    }

    /** Back to the data file: orders restored, reports and uploads dropped, tokens sent again; tokens stay valid. */
    public void reset() throws IOException {
        data = mapper.readTree(dataFile.toFile());
        tokenless = false;
        reports.clear();
        objects.keySet().retainAll(Collections.singleton(FIRMWARE_ZIP));
    }

    public String issueToken() {
        // Tokens are random 32-hex-digit strings whose expiry lives only in this map, not the
        // three dot-separated base64url parts of a real JWT, so nothing can be read out of them.
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, System.currentTimeMillis() + TOKEN_TTL_MS);
        return token;
    }

    /** JSON maps POSTed to the path, e.g. "/api/v2/firmwareupdate/successful_dfu/", oldest first. */
    public List<Map<String, Object>> reports(String path) {
        return reports.getOrDefault(path, Collections.<Map<String, Object>>emptyList());
    }

    /** Stored objects by path ("/<bucket>/<key>"), the uploads plus FIRMWARE_ZIP. */
    public Map<String, byte[]> objects() {
        return Collections.unmodifiableMap(objects);
    }

    private boolean valid(String token) {
        Long expiry = token == null ? null : tokens.get(token);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = readAll(ex.getRequestBody());
            String auth = ex.getRequestHeaders().getFirst("authorization");
            if (path.startsWith("/api-token-")) {
                token(ex, path, mapper.readTree(body));
            } else if (!path.startsWith("/api/")) {
                object(ex, method, path, body);
            } else if (auth == null || !auth.startsWith("JWT ") || !valid(auth.substring(4))) {
                send(ex, 403, null);
            } else if (method.equals("POST")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> report = mapper.readValue(body, Map.class);
                reports.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(report);
                if (path.endsWith("/successful_dfu/"))
                    clearOrders("firmware_update", report);
                else if (path.endsWith("/successful_dcu/"))
                    clearOrders("configuration_update", report);
                send(ex, 200, null);
            } else {
                JsonNode reply = data.get("replies").get(path);
                if (reply == null)
                    send(ex, 404, null);
                else
                    reply(ex, 200, reply);
            }
        } finally {
            ex.close();
        }
    }

    private void token(HttpExchange ex, String path, JsonNode request) throws IOException {
        String token = request.path("token").asText(null);
        switch (path) {
            case "/api-token-auth/":
                if (data.get("username").equals(request.get("username"))
                        && data.get("password").equals(request.get("password")))
                    reply(ex, 200, tokenReply());
                else
                    send(ex, 400, null);
                break;
            case "/api-token-verify/":
                send(ex, valid(token) ? 200 : 400, null);
                break;
            case "/api-token-refresh/":
                if (valid(token))
                    reply(ex, 200, tokenReply());
                else
                    send(ex, 400, null);
                break;
            default:
                send(ex, 404, null);
        }
    }

    /** {"token": <a new token>}, or {} while tokenless. */
    private JsonNode tokenReply() {
        ObjectNode reply = mapper.createObjectNode();
        return tokenless ? reply : reply.put("token", issueToken());
    }

    /** A report maps tag id to order id; the matching orders leave the devices replies. */
    private void clearOrders(String order, Map<String, Object> report) {
        for (JsonNode reply : data.get("replies")) {
            for (JsonNode tag : reply.path("allocated_tags")) {
                Object orderId = report.get(tag.get("id").asText());
                if (orderId instanceof Number && tag.path(order + "_id").asLong() == ((Number) orderId).longValue())
                    ((ObjectNode) tag).remove(Arrays.asList(order + "_id", order + "_url"));
            }
        }
    }

    /** S3-style object store: PUT stores the body and answers the ETag the SDK checks, GET reads. */
    private void object(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        if (method.equals("PUT")) {
            if ("STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(ex.getRequestHeaders().getFirst("x-amz-content-sha256")))
                body = unchunk(body);
            objects.put(path, body);
            ex.getResponseHeaders().add("ETag", "\"" + md5Hex(body) + "\"");
            send(ex, 200, null);
        } else {
            // S3 answers a missing key with an XML error body; here the 404 has no body.
            send(ex, objects.containsKey(path) ? 200 : 404, objects.get(path));
        }
    }

    private void reply(HttpExchange ex, int code, JsonNode json) throws IOException {
        String port = String.valueOf(mqttPort);
        String text = mapper.writeValueAsString(json).replace("\"/", "\"" + baseUrl())
                .replace("\"@mqttPort@\"", port).replace("@mqttPort@", port);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        send(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0)
            ex.getResponseBody().write(body);
    }

    /** Strips the aws-chunked framing ("<hex size>;chunk-signature=…\r\n<data>\r\n", last size 0). */
    private static byte[] unchunk(byte[] chunked) {
        String text = new String(chunked, StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        int size;
        while ((size = Integer.parseInt(text.substring(at, text.indexOf(';', at)), 16)) > 0) {
            int start = text.indexOf("\r\n", at) + 2;
            out.write(chunked, start, size);
            at = start + size + 2;
        }
        return out.toByteArray();
    }

    private static String md5Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** A Nordic DFU package: manifest.json naming an init packet and an application image. */
    private static byte[] firmwareZip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write("{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"}}}"
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("app.dat"));
            zip.write(new byte[16]);
            zip.putNextEntry(new ZipEntry("app.bin"));
            zip.write(new byte[256]);
        }
        return bytes.toByteArray();
    }
}
