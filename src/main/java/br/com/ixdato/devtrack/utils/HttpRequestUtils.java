/*
 * Static helpers that talk to the tracking server through OkHttp and turn its JSON replies into
 * model objects. The request methods build a fresh client, enqueue the call asynchronously and
 * return the Call at once, so results reach the caller only through the Callback. projectsFromJson
 * builds projects with their places and empty device lists. devicesFromJson, enginesFromJson and
 * portalFromJson then fill those projects, matching places by URL, so projects must be parsed
 * first. engineMqttFromJson fills an engine's broker settings, which generateConfigurationJson
 * merges with a scanner's stored config and Wi-Fi credentials into one payload.
 */
package br.com.ixdato.devtrack.utils;

import br.com.ixdato.devtrack.models.Beacon;
import br.com.ixdato.devtrack.models.Engine;
import br.com.ixdato.devtrack.models.Place;
import br.com.ixdato.devtrack.models.Portal;
import br.com.ixdato.devtrack.models.Project;
import br.com.ixdato.devtrack.models.Scanner;
import br.com.ixdato.devtrack.models.SmartTag;
import br.com.ixdato.devtrack.models.enums.OnlineStatus;

import com.esotericsoftware.yamlbeans.YamlException;
import com.esotericsoftware.yamlbeans.YamlReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestUtils {

    /**
     * Read once from the "devtrack.server" system property when the class loads, so the property
     * must be set before then. The auth URLs below and postWithCredentials append paths directly,
     * so the value needs its trailing slash.
     */
    public static final String SERVER_URL = System.getProperty("devtrack.server", "https://server.example/");
    public static final String DEFAULT_BASE_TOPIC = "d/";
    public static final int DEFAULT_MQTT_PORT = 1883;
    /**
     * Placeholder for iBeacon major/minor when absent and for periods not yet known.
     */
    public static final int INVALID_INTEGER = -1;
    /**
     * Placeholder tx power that devicesFromJson gives every smart tag, since the JSON carries no
     * tx power.
     */
    public static final int INVALID_TX_POWER = 255;

    /**
     * Fallbacks used by generateConfigurationJson for each settings or ota key the scanner's
     * stored config lacks.
     */
    private static final Boolean DEFAULT_OTA_ENABLED = true;
    private static final Boolean DEFAULT_WIFI_SCANNER_ENABLE = false;
    private static final Boolean DEFAULT_BLE_NORDIC_ENABLE = true;
    private static final Boolean DEFAULT_NORDIC_LOGGER = false;
    private static final int DEFAULT_WDT_PERIOD = 0;
    /**
     * Stored as a JSON-encoded string value, not as a nested object, in the settings payload.
     */
    private static final String DEFAULT_NORDIC_FILTER = "{\"mode\":\"TLM\"}";
    /**
     * Seconds; applied only by getDevices, so other requests keep OkHttp's default read timeout.
     */
    private static final int READ_TIMEOUT = 20;

    private static final String AUTH_URL = SERVER_URL + "api-token-auth/";
    private static final String VERIFY_URL = SERVER_URL + "api-token-verify/";
    private static final String REFRESH_URL = SERVER_URL + "api-token-refresh/";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Posts {"username","password"} as JSON to the token endpoint. The reply, token or error,
     * arrives only in responseCallback on an OkHttp worker thread.
     */
    public static Call getToken(String username, String password, Callback responseCallback) throws IOException {

        OkHttpClient client = new OkHttpClient();

        Map<String, String> params = new HashMap<>();

        params.put("username", username);
        params.put("password", password);

        JSONObject json = new JSONObject(params);

        Request request = new Request.Builder()
                .url(AUTH_URL)
                .post(RequestBody.create(JSON, json.toString()))
                .build();

        Call call = client.newCall(request);
        // enqueue runs the request in the background; the returned Call lets the caller cancel it.
        call.enqueue(responseCallback);
        return call;
    }

    /**
     * Same flow as getToken, posting {"token": token} to the verify endpoint.
     */
    public static Call verifyToken(String token, Callback responseCallback) throws IOException {

        OkHttpClient client = new OkHttpClient();

        Map<String, String> params = new HashMap<>();

        params.put("token", token);

        JSONObject json = new JSONObject(params);

        Request request = new Request.Builder()
                .url(VERIFY_URL)
                .post(RequestBody.create(JSON, json.toString()))
                .build();

        Call call = client.newCall(request);
        call.enqueue(responseCallback);
        return call;
    }

    /**
     * Same flow as verifyToken, but against the refresh endpoint.
     */
    public static Call refreshToken(String token, Callback responseCallback) throws IOException {

        OkHttpClient client = new OkHttpClient();

        Map<String, String> params = new HashMap<>();

        params.put("token", token);

        JSONObject json = new JSONObject(params);

        Request request = new Request.Builder()
                .url(REFRESH_URL)
                .post(RequestBody.create(JSON, json.toString()))
                .build();

        Call call = client.newCall(request);
        call.enqueue(responseCallback);
        return call;
    }

    /**
     * The url is used as given, unlike postWithCredentials, which prefixes SERVER_URL. The token
     * goes in an "authorization" header as "JWT <token>".
     */
    public static Call getWithCredentials(String url, String token, Callback responseCallback) throws IOException {
        OkHttpClient client = new OkHttpClient();

        String credential = String.format("JWT %s", token);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("authorization", credential)
                .build();

        Call call = client.newCall(request);
        call.enqueue(responseCallback);
        return call;
    }

    /**
     * Same request as getWithCredentials, but with a 20 second read timeout for the device listing
     * reply.
     */
    public static Call getDevices(String url, String token, Callback responseCallback) throws IOException {

        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .build();

        String credential = String.format("JWT %s", token);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("authorization", credential)
                .build();

        Call call = client.newCall(request);
        call.enqueue(responseCallback);
        return call;
    }

    /**
     * Plain GET to an absolute url with no authorization header.
     */
    public static Call getWithoutCredentials(String url, Callback responseCallback) throws IOException {

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        Call call = client.newCall(request);
        call.enqueue(responseCallback);
        return call;
    }

    /**
     * Posts params as a JSON object of numbers to SERVER_URL + url, so url must be a path relative
     * to the server root. Note that the argument order differs from the GET helpers.
     */
    public static Call postWithCredentials(String token, Callback responseCallback, Map<String,
            Long> params, String url) throws IOException {

        OkHttpClient client = new OkHttpClient();

        String credential = String.format("JWT %s", token);

        JSONObject json = new JSONObject(params);

        Request request = new Request.Builder()
                .url(SERVER_URL+url)
                .post(RequestBody.create(JSON, json.toString()))
                .addHeader("authorization", credential)
                .build();

        Call call = client.newCall(request);
        call.enqueue(responseCallback);
        return call;
    }

    /**
     * Appends one Project per array entry to projects. Returns true only if the whole array
     * parsed. On a JSONException it returns false, and the projects
     * added before the bad entry stay in the list.
     */
    public static boolean projectsFromJson(ArrayList<Project> projects, JSONArray json) {

        boolean success = false;

        try {

            int projectCounter = 0;
            // Any missing required key ("url", "name", "places", or a place's fields) throws a
            // JSONException and ends the whole loop.
            while (json.length() > projectCounter) {
                JSONObject jsonProject = json.getJSONObject(projectCounter);
                Project project = new Project();

                String url = jsonProject.getString("url");
                project.setUrl(url);
                project.setName(jsonProject.getString("name"));
                if (jsonProject.has("ssid"))
                    project.setSsid(jsonProject.getString("ssid"));
                if (jsonProject.has("password"))
                    project.setPassword(jsonProject.getString("password"));
                // Absent "development" means a production project.
                if (jsonProject.has("development"))
                    project.setDevelopment(jsonProject.getBoolean("development"));
                else
                    project.setDevelopment(false);

                JSONArray jsonPlaces = jsonProject.getJSONArray("places");

                ArrayList<Place> places = new ArrayList<>();

                int placesCounter = 0;

                while (jsonPlaces.length() > placesCounter) {
                    JSONObject jsonPlace = jsonPlaces.getJSONObject(placesCounter);
                    Place place = new Place();

                    place.setUrl(jsonPlace.getString("url"));
                    place.setName(jsonPlace.getString("name"));
                    place.setLatitude(jsonPlace.getDouble("latitude"));
                    place.setLongitude(jsonPlace.getDouble("longitude"));

                    places.add(place);
                    placesCounter++;
                }

                project.setPlaces(places);

                // The project's "config" is YAML; its "mqtt" section holds the broker settings
                if (jsonProject.has("config") && !jsonProject.get("config").toString().isEmpty()) {
                    String configuration = jsonProject.get("config").toString();
                    YamlReader reader = new YamlReader(configuration);

                    try {
                        // A YAML document whose top level or "mqtt" section is not a map raises
                        // ClassCastException, caught below as "no broker".
                        HashMap configMap = (HashMap) reader.read();
                        HashMap mqttMap = (HashMap) configMap.get("mqtt");

                        // MQTT is configured only with both a port and a broker, while username
                        // and password stay optional. A port that is not a number counts as none.
                        if (mqttMap == null || mqttMap.get("port") == null || mqttMap.get("port").toString().isEmpty() || mqttMap.get("broker") == null) {
                            project.setMqttBroker(null);
                            project.setMqttPort(0);
                        } else {
                            project.setMqttBroker(mqttMap.get("broker").toString());
                            project.setMqttPort(Integer.parseInt(mqttMap.get("port").toString()));

                            // Username and password are set only when present; otherwise they are
                            // left untouched.
                            if (mqttMap.get("username") != null)
                                project.setMqttUser(mqttMap.get("username").toString());

                            if (mqttMap.get("password") != null)
                                project.setMqttPassword(mqttMap.get("password").toString());
                        }
                    } catch (YamlException | ClassCastException | NumberFormatException ex) {
                        project.setMqttBroker(null);
                        project.setMqttPort(0);
                    }
                }
                // Device lists start empty so later lookups never meet null; devicesFromJson and
                // enginesFromJson replace them.
                project.setEngines(new ArrayList<Engine>());
                project.setScanners(new ArrayList<Scanner>());
                project.setSmartTags(new ArrayList<SmartTag>());
                project.setBeacons(new ArrayList<Beacon>());
                project.setPortals(new ArrayList<Portal>());

                projects.add(project);
                projectCounter++;
            }
            success = true;

        } catch (JSONException ignored){}

        return success;
    }

    /**
     * Replaces the project's scanners, smart tags and beacons with the enabled entries of the
     * three "allocated_*" arrays, in that order. Returns true only if all three parse. A
     * JSONException midway leaves the lists set before it already replaced. For example, scanners
     * may be new while tags and beacons are old, and lastRefresh stays unchanged.
     */
    public static boolean devicesFromJson(Project project, JSONObject json) {

        boolean success = false;
        try {
            JSONArray jsonScanners = json.getJSONArray("allocated_scanners");

            ArrayList<Scanner> scanners = new ArrayList<>();

            int scannerCounter = 0;

            while (jsonScanners.length() > scannerCounter) {
                JSONObject jsonScanner = jsonScanners.getJSONObject(scannerCounter);

                // Disabled entries are skipped, but "enabled" itself is required; without it the
                // parse fails.
                if (jsonScanner.getBoolean("enabled")) {
                    String macWiFi = jsonScanner.getString("mac_wifi");
                    String macBle = jsonScanner.getString("mac_ble");

                    Scanner scanner = new Scanner();

                    scanner.setUrl(jsonScanner.getString("url"));
                    scanner.setId(jsonScanner.getString("id"));
                    scanner.setFriendlyName(jsonScanner.getString("friendly_name"));
                    scanner.setVersion(jsonScanner.getString("version"));
                    // The formatted MAC is kept for display, while setIdMacWifi below keeps the
                    // raw string as received.
                    scanner.setMacWiFi(ParserUtils.formatMacAddress(macWiFi));
                    scanner.setMacBle(ParserUtils.formatMacAddress(macBle));

                    // No break, so with duplicate place URLs the last match wins; with no match
                    // the place stays unset.
                    for (Place place: project.getPlaces()) {
                        if (place.getUrl().equals(jsonScanner.getString("place"))) {
                            scanner.setPlace(place);
                        }
                    }

                    scanner.setNearThreshold(jsonScanner.getInt("near_threshold"));
                    scanner.setNearRadius(jsonScanner.getDouble("near_radius"));
                    scanner.setImmediateThreshold(jsonScanner.getInt("immediate_threshold"));
                    scanner.setImmediateRadius(jsonScanner.getDouble("immediate_radius"));
                    scanner.setFarThreshold(jsonScanner.getInt("far_threshold"));
                    scanner.setFarRadius(jsonScanner.getDouble("far_radius"));
                    // Reachability is unknown right after loading, so every scanner starts as
                    // NotSure.
                    scanner.setOnline(OnlineStatus.NotSure);

                    scanner.setIdMacWifi(macWiFi);
                    // Raw config text, later parsed by generateConfigurationJson.
                    scanner.setConfigJson(jsonScanner.getString("config"));

                    scanners.add(scanner);
                }
                scannerCounter++;
            }
            project.setScanners(scanners);

            JSONArray jsonTags = json.getJSONArray("allocated_tags");

            ArrayList<SmartTag> smartTags = new ArrayList<>();

            int tagCounter = 0;
            while (jsonTags.length() > tagCounter) {
                JSONObject jsonTag = jsonTags.getJSONObject(tagCounter);

                if (jsonTag.getBoolean("enabled")) {
                    String macBle = jsonTag.getString("mac_ble");

                    SmartTag smartTag = new SmartTag();

                    smartTag.setUrl(jsonTag.getString("url"));
                    smartTag.setId(jsonTag.getString("id"));
                    smartTag.setFriendlyName(jsonTag.getString("friendly_name"));
                    smartTag.setVersion(jsonTag.getString("version"));
                    smartTag.setMacBle(ParserUtils.formatMacAddress(macBle));
                    smartTag.setIbeacon(jsonTag.getBoolean("is_ibeacon"));

                    // uuid, major and minor are required only for iBeacon tags. Others get -1 for
                    // major and minor and no uuid.
                    if (smartTag.getIbeacon()) {
                        smartTag.setUuid(jsonTag.getString("uuid"));
                        smartTag.setMajor(jsonTag.getInt("major"));
                        smartTag.setMinor(jsonTag.getInt("minor"));
                    } else {
                        smartTag.setMajor(INVALID_INTEGER);
                        smartTag.setMinor(INVALID_INTEGER);
                    }

                    smartTag.setEddystone(jsonTag.getBoolean("is_eddystone"));

                    // When is_eddystone is true, "namespace" and "instanceID" must be present or
                    // the whole parse fails.
                    if (smartTag.getEddystone()) {
                        smartTag.setNamespace(jsonTag.getString("namespace"));
                        smartTag.setInstanceId(jsonTag.getString("instanceID"));
                    }

                    if (jsonTag.has("firmware_update_id")) {
                        String firmwareUpdateId = jsonTag.getString("firmware_update_id");

                        // An empty or literal "null" id means no pending firmware order, stored as
                        // 0. A non-empty id is re-read as a long, so a non-numeric text throws and
                        // aborts the parse.
                        if (firmwareUpdateId == null || firmwareUpdateId.isEmpty() || firmwareUpdateId.equals("null")) {
                            smartTag.setFirmwareUpdateOrderId(0L);
                        } else {
                            smartTag.setFirmwareUpdateOrderId(jsonTag.getLong("firmware_update_id"));
                        }
                        // The update URL is read only when the id key exists. Blank or "null"
                        // becomes "".
                        if (jsonTag.has("firmware_update_url")) {
                            String firmwareUpdateUrl = jsonTag.getString("firmware_update_url");
                            if (firmwareUpdateUrl == null || firmwareUpdateUrl.isEmpty() || firmwareUpdateUrl.equals("null")) {
                                smartTag.setFirmwareUpdateUrl("");
                            } else {
                                smartTag.setFirmwareUpdateUrl(firmwareUpdateUrl);
                            }
                        } else {
                            smartTag.setFirmwareUpdateUrl("");
                        }
                    } else {
                        smartTag.setFirmwareUpdateUrl("");
                        smartTag.setFirmwareUpdateOrderId(0L);
                    }

                    // The URL and the order id end up both set or both cleared. For example, URL
                    // "u" with configuration_update_id 0 or absent gives URL "" and id 0.
                    if (jsonTag.has("configuration_update_url")) {
                        String configurationUrl = jsonTag.getString("configuration_update_url");

                        if (configurationUrl == null || configurationUrl.isEmpty() || configurationUrl.equals("null")) {
                            smartTag.setConfigurationOrderId(0L);
                            smartTag.setConfigurationUrl("");
                        } else {
                            smartTag.setConfigurationUrl(configurationUrl);
                            if (jsonTag.has("configuration_update_id") && jsonTag.getLong("configuration_update_id") != 0) {
                                smartTag.setConfigurationOrderId(jsonTag.getLong("configuration_update_id"));
                            } else {
                                smartTag.setConfigurationOrderId(0L);
                                smartTag.setConfigurationUrl("");
                            }
                        }
                    } else {
                        smartTag.setConfigurationOrderId(0L);
                        smartTag.setConfigurationUrl("");
                    }
                    // These always start at their placeholders, whatever the JSON holds.
                    smartTag.setAdvertisingPeriod(INVALID_INTEGER);
                    smartTag.setSensingPeriod(INVALID_INTEGER);
                    smartTag.setTxPower(INVALID_TX_POWER);

                    smartTags.add(smartTag);
                }
                tagCounter++;
            }
            project.setSmartTags(smartTags);

            JSONArray jsonBeacons = json.getJSONArray("allocated_beacons");

            ArrayList<Beacon> beacons = new ArrayList<>();

            int beaconCounter = 0;
            while (jsonBeacons.length() > beaconCounter) {
                JSONObject jsonBeacon = jsonBeacons.getJSONObject(beaconCounter);

                if (jsonBeacon.getBoolean("enabled")) {
                    String macBle = jsonBeacon.getString("mac_ble");

                    Beacon beacon = new Beacon();

                    beacon.setUrl(jsonBeacon.getString("url"));
                    beacon.setId(jsonBeacon.getString("id"));
                    beacon.setFriendlyName(jsonBeacon.getString("friendly_name"));
                    beacon.setVersion(jsonBeacon.getString("version"));
                    beacon.setMacBle(ParserUtils.formatMacAddress(macBle));
                    beacon.setIbeacon(jsonBeacon.getBoolean("is_ibeacon"));

                    // Unlike tags, beacons decide on iBeacon fields by uuid presence, not by
                    // is_ibeacon. The "uuid" key itself is required even when blank.
                    if (jsonBeacon.getString("uuid") == null
                            || jsonBeacon.getString("uuid").isEmpty()
                            || jsonBeacon.getString("uuid").equals("null")) {
                        beacon.setMajor(INVALID_INTEGER);
                        beacon.setMinor(INVALID_INTEGER);
                    } else {
                        beacon.setUuid(jsonBeacon.getString("uuid"));
                        beacon.setMajor(jsonBeacon.getInt("major"));
                        beacon.setMinor(jsonBeacon.getInt("minor"));
                    }

                    beacon.setEddystone(jsonBeacon.getBoolean("is_eddystone"));

                    // For Eddystone beacons both keys must exist, but blank or "null" values are
                    // skipped, leaving the field unset.
                    if (beacon.getEddystone()) {
                        if (jsonBeacon.getString("namespace") != null && !jsonBeacon.getString("namespace").isEmpty() && !jsonBeacon.getString("namespace").equals("null"))
                            beacon.setNamespace(jsonBeacon.getString("namespace"));
                        if (jsonBeacon.getString("instanceID") != null && !jsonBeacon.getString("instanceID").isEmpty() && !jsonBeacon.getString("instanceID").equals("null"))
                            beacon.setInstanceId(jsonBeacon.getString("instanceID"));
                    }

                    beacons.add(beacon);
                }
                beaconCounter++;
            }
            project.setBeacons(beacons);
            // Reached only when all three arrays parsed, so lastRefresh marks a complete refresh.
            project.setLastRefresh(new Date());

            success = true;
        } catch (JSONException ignored){}
        return success;
    }

    /**
     * Builds engines from the enabled entries of "allocated_engines" and replaces the project's
     * engine list. Returns a map from engine id to that entry's "engine" string. On a
     * JSONException the project's engines are untouched, since setEngines runs only after the
     * loop.
     */
    public static Map<Long, String> enginesFromJson(Project project, JSONObject json) {
        Map <Long, String> enginesMap = null;
        try {
            JSONArray jsonEngines = json.getJSONArray("allocated_engines");

            ArrayList<Engine> engines = new ArrayList<>();

            enginesMap = new HashMap<>();

            int engineCounter = 0;

            while (jsonEngines.length() > engineCounter) {
                JSONObject jsonEngine = jsonEngines.getJSONObject(engineCounter);

                if (jsonEngine.getBoolean("enabled")) {
                    String macAddress = jsonEngine.getString("mac");
                    Engine engine = new Engine();

                    engine.setUrl(jsonEngine.getString("url"));
                    engine.setId(jsonEngine.getLong("id"));
                    engine.setMacAddress(ParserUtils.formatMacAddress(macAddress));
                    // Keeps the unformatted MAC next to the formatted one.
                    engine.setSimpleMac(macAddress);

                    // With duplicate ids the later entry's value overwrites the map, while both
                    // engines stay in the list.
                    enginesMap.put(engine.getId(), jsonEngine.getString("engine"));

                    engines.add(engine);
                }

                engineCounter++;
            }
            project.setEngines(engines);
            // Callers get null both when no engine is enabled and when parsing failed.
            if (enginesMap.size() <= 0) {
                enginesMap = null;
            }
        } catch (JSONException ignored){
            enginesMap = null;
        }
        return enginesMap;
    }

    /**
     * Fills the engine's broker settings from json and returns "product_version", or null when it
     * is absent, blank or "null". On a JSONException, fields set before the failure stay, later
     * ones are skipped, and null is returned because the version is read last.
     */
    public static String engineMqttFromJson(JSONObject json, Engine engine) {
        String version = null;
        try {

            // A blank or "null" host leaves the engine's existing host unchanged; no default is
            // applied.
            if (json.has("host") && json.getString("host") != null && !json.getString("host").isEmpty() && !json.getString("host").equals("null")) {
                engine.setHost(json.getString("host"));
            }

            // A missing port or port 0 falls back to 1883; a non-numeric port throws and stops the
            // rest.
            if (json.has("port") && json.getInt("port") != 0) {
                engine.setPort(json.getInt("port"));
            } else {
                engine.setPort(DEFAULT_MQTT_PORT);
            }

            if (json.has("base_topic") && json.getString("base_topic") != null && !json.getString("base_topic").isEmpty() && !json.getString("base_topic").equals("null")) {
                engine.setBaseTopic(json.getString("base_topic"));
            } else {
                engine.setBaseTopic(DEFAULT_BASE_TOPIC);
            }

            // Auth needs both auth=true and a usable user. Otherwise hasAuth is false, but any
            // earlier username and password are not cleared.
            if (json.has("auth") && json.getBoolean("auth") && json.has("user") && json.getString("user") != null && !json.getString("user").isEmpty() && !json.getString("user").equals("null")) {
                engine.setHasAuth(true);
                engine.setUsername(json.getString("user"));

                // An empty password is accepted; only a missing key or "null" skips it.
                if (json.has("password") && json.getString("password") != null && !json.getString("password").equals("null")) {
                    engine.setPassword(json.getString("password"));
                }
            } else {
                engine.setHasAuth(false);
            }

            if (json.has("product_version") && json.getString("product_version") != null && !json.getString("product_version").isEmpty() && !json.getString("product_version").equals("null")) {
                version = json.getString("product_version");
            }

        } catch (JSONException ignored) {}

        return version;
    }

    /**
     * Builds a Portal from its id and url, with a zero calibration counter, and links entrance and
     * exit places by URL. Returns null if any required key is missing.
     */
    public static Portal portalFromJson (Project project,JSONObject json){
        Portal portal = null;
        try {
            portal = new Portal();
            portal.setId(json.getLong("id"));
            portal.setUrl(json.getString("url"));

            portal.setCalibrationCounter(0);

            JSONObject jsonItemEntrance = json.getJSONObject("entrance");
            JSONObject jsonItemExit = json.getJSONObject("exit");

            for (Place place : project.getPlaces()) {
                // else-if means a place matching both URLs becomes only the entrance. Unmatched
                // ends stay unset.
                if (place.getUrl().equals(jsonItemEntrance.getString("url"))) {
                    portal.setEntrance(place);
                } else if (place.getUrl().equals(jsonItemExit.getString("url"))) {
                    portal.setExit(place);
                }
            }
        } catch (JSONException ignored) {
            portal = null;
        }
        return portal;
    }

    /**
     * Builds the scanner payload {name, ota, wifi, mqtt, settings}. Stored config values take
     * precedence, the defaults fill gaps, and the MQTT section comes from the engine, which should
     * already be filled by engineMqttFromJson. Returns null on any JSONException, never a partial
     * payload.
     */
    public static JSONObject generateConfigurationJson(Scanner scanner, Engine engine, String wifiSsid, String wifiPassword) {

        JSONObject wifi = new JSONObject();
        JSONObject mqtt = new JSONObject();
        JSONObject settings = new JSONObject();
        JSONObject ota = new JSONObject();
        JSONObject payload = new JSONObject();

        String configJson = scanner.getConfigJson();

        try {
            // A stored config without a '{' holds no JSON object, so the defaults fill it all.
            if (configJson == null || !configJson.contains("{")) {
                settings.put("wifiScannerEnable", DEFAULT_WIFI_SCANNER_ENABLE);
                settings.put("bleNordicEnable", DEFAULT_BLE_NORDIC_ENABLE);
                settings.put("bleNordicFilter", DEFAULT_NORDIC_FILTER);
                settings.put("bleNordicLogger", DEFAULT_NORDIC_LOGGER);
                settings.put("bleNordicWdtPeriod", DEFAULT_WDT_PERIOD);
                ota.put("enabled", DEFAULT_OTA_ENABLED);
                String scannerName = scanner.getFriendlyName();
                // The name falls back to the scanner id when the friendly name is null or empty.
                if (scannerName == null || scannerName.equals(""))
                    scannerName = scanner.getId();
                payload.put("name", scannerName);
            } else {

                // Keeps the text from the first '{' to the last '}' inclusive. For example,
                // cfg={"name":"A"}; becomes {"name":"A"}.
                JSONObject jsonObjectConfig = new JSONObject(configJson.substring(configJson.indexOf("{"), configJson.lastIndexOf("}") + 1));

                if (jsonObjectConfig.has("name"))
                    payload.put("name", jsonObjectConfig.getString("name"));
                else {
                    String scannerName = scanner.getFriendlyName();
                    if (scannerName == null || scannerName.equals(""))
                        scannerName = scanner.getId();
                    payload.put("name", scannerName);
                }

                if (jsonObjectConfig.has("settings")) {
                    JSONObject scannerSettings = jsonObjectConfig.getJSONObject("settings");

                    Iterator<String> scanerSettingsIterator = scannerSettings.keys();

                    // Copies every stored setting, including keys this class does not know. The
                    // checks below add only the defaults that are missing, so stored values win.
                    while (scanerSettingsIterator.hasNext()) {
                        String key = scanerSettingsIterator.next();
                        settings.put(key, scannerSettings.get(key));
                    }

                    if (!settings.has("wifiScannerEnable"))
                        settings.put("wifiScannerEnable", DEFAULT_WIFI_SCANNER_ENABLE);
                    if (!settings.has("bleNordicEnable"))
                        settings.put("bleNordicEnable", DEFAULT_BLE_NORDIC_ENABLE);
                    if (!settings.has("bleNordicFilter"))
                        settings.put("bleNordicFilter", DEFAULT_NORDIC_FILTER);
                    if (!settings.has("bleNordicLogger"))
                        settings.put("bleNordicLogger", DEFAULT_NORDIC_LOGGER);
                    if (!settings.has("bleNordicWdtPeriod"))
                        settings.put("bleNordicWdtPeriod", DEFAULT_WDT_PERIOD);
                } else {
                    settings.put("wifiScannerEnable", DEFAULT_WIFI_SCANNER_ENABLE);
                    settings.put("bleNordicEnable", DEFAULT_BLE_NORDIC_ENABLE);
                    settings.put("bleNordicFilter", DEFAULT_NORDIC_FILTER);
                    settings.put("bleNordicLogger", DEFAULT_NORDIC_LOGGER);
                    settings.put("bleNordicWdtPeriod", DEFAULT_WDT_PERIOD);
                }
                // ota.enabled comes from the stored config when given, otherwise from the default.
                if (jsonObjectConfig.has("ota")) {
                    JSONObject otaScanner = jsonObjectConfig.getJSONObject("ota");
                    if (otaScanner.has("enabled")) {
                        ota.put("enabled", otaScanner.getBoolean("enabled"));
                    } else {
                        ota.put("enabled", DEFAULT_OTA_ENABLED);
                    }
                } else {
                    ota.put("enabled", DEFAULT_OTA_ENABLED);
                }
            }

            // JSONObject.put with a null value removes the key, so an engine without a host yields
            // an mqtt object with no "host".
            mqtt.put("host", engine.getHost());
            mqtt.put("port", engine.getPort());
            mqtt.put("base_topic", engine.getBaseTopic());

            // Credentials are sent only when the engine uses auth; otherwise just auth=false.
            if (engine.hasAuth()) {
                mqtt.put("auth", true);
                mqtt.put("username", engine.getUsername());
                mqtt.put("password", engine.getPassword());
            } else {
                mqtt.put("auth", false);
            }

            // Wi-Fi credentials come from the arguments, not from the scanner's stored config.
            wifi.put("ssid", wifiSsid);
            wifi.put("password", wifiPassword);

            payload.put("ota", ota);
            payload.put("wifi", wifi);
            payload.put("mqtt", mqtt);
            payload.put("settings", settings);

        } catch (JSONException ignored) {
            // Discards the partly built payload so callers never send an incomplete config.
            payload = null;
        }
        return payload;
    }
}
