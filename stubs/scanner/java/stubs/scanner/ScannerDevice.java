// Stand-in for the tracking system's Wi-Fi/BLE scanner: its configuration-mode HTTP API and what it publishes on MQTT.
package stubs.scanner;

import br.com.ixdato.devtrack.protocolBuffer.AdvertisementPacketProtos.AdvertisementPacket;
import br.com.ixdato.devtrack.protocolBuffer.WifiScanner.CompleteScan;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Configuration mode (Homie): PUT /config takes the JSON configuration, of which name, wifi.ssid,
 * mqtt.host and ota.enabled are required; 200 {"success":true}, else 400 {"success":false,"error":...}.
 * Normal mode: on the broker as d/<id>/ (id = lower-case raw Wi-Fi MAC), $online retained, will "false".
 */
public class ScannerDevice {

    private static final String[] REQUIRED = {"/name", "/wifi/ssid", "/mqtt/host", "/ota/enabled"};
    private final String id;
    private final HttpServer http;
    private final ObjectMapper mapper = new ObjectMapper();
    private volatile JsonNode config;
    private MqttClient mqtt;

    public ScannerDevice(String id) throws IOException {
        this.id = id;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/config", this::configure);
        http.start();
    }

    /** Base address of the configuration API, the value for devtrack.scanner. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The last configuration accepted, or null. */
    public JsonNode config() {
        return config;
    }

    public void stop() throws MqttException {
        http.stop(0);
        if (mqtt != null && mqtt.isConnected())
            mqtt.disconnect();
    }

    private void configure(HttpExchange ex) throws IOException {
        String error = null;
        JsonNode body = null;
        if (!ex.getRequestMethod().equals("PUT")) {
            error = "Method not allowed";
        } else {
            try {
                body = mapper.readTree(ex.getRequestBody());
                for (String path : REQUIRED)
                    if (error == null && (body.at(path).isMissingNode() || body.at(path).isNull()))
                        error = path.substring(1).replace('/', '.') + " is required";
            } catch (IOException e) {
                error = "Invalid JSON";
            }
        }
        if (error == null)
            config = body;
        byte[] reply = (error == null ? "{\"success\":true}"
                : mapper.createObjectNode().put("success", false).put("error", error).toString())
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(error == null ? 200 : 400, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Joins the broker and says it is online (retained), leaving "false" as its last will. */
    public void online(String host, int port) throws MqttException {
        mqtt = new MqttClient("tcp://" + host + ":" + port, "scanner-" + id, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setWill("d/" + id + "/$online", "false".getBytes(StandardCharsets.UTF_8), 1, true);
        mqtt.connect(options);
        publish("$online", "true".getBytes(StandardCharsets.UTF_8), true);
    }

    /** Drops off without a goodbye, so the broker publishes the last will. */
    public void powerOff() throws MqttException {
        mqtt.disconnectForcibly(0, 1000, false);
    }

    /** A Wi-Fi scan round: the 7004 enable, then one CompleteScan per MAC ("a1b2c3d4e5f6"). */
    public void seesWifi(String... macs) throws MqttException {
        publish("7004/enable", "true".getBytes(StandardCharsets.UTF_8), false);
        for (String mac : macs)
            publish("7004/data", CompleteScan.newBuilder().setMAC(ByteString.copyFrom(bytes(mac, false)))
                    .setRSSI(-60).setChannel(6).setTimestamp(now()).build().toByteArray(), false);
    }

    /** A BLE round: the 7005 enable, then one AdvertisementPacket per MAC, address sent LSB first. */
    public void seesBle(String... macs) throws MqttException {
        publish("7005/enable", "true".getBytes(StandardCharsets.UTF_8), false);
        for (String mac : macs)
            publish("7005/report_data", AdvertisementPacket.newBuilder().setAddress(ByteString.copyFrom(bytes(mac, true)))
                    .setRssi(-70).setChannel(37).setTimestamp(now()).build().toByteArray(), false);
    }

    /** Publishes on d/<id>/<subtopic>, QoS 1. */
    public void publish(String subtopic, byte[] payload, boolean retained) throws MqttException {
        mqtt.publish("d/" + id + "/" + subtopic, payload, 1, retained);
    }

    private static byte[] bytes(String mac, boolean reversed) {
        String hex = mac.replace(":", "");
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++)
            out[reversed ? out.length - 1 - i : i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}
