/*
 * Unit tests of HttpRequestUtils' JSON conversions: projects with their places and YAML MQTT
 * settings, allocated devices, engines and their MQTT settings, portals, and the configuration
 * payload sent to a scanner. Most tests build a project from one JSON entry with two places, Hall
 * (p1) and Yard (p2). The parsers resolve place URLs against that project and add devices to it.
 * The models are also checked through a Parcel round trip and a Jackson round trip to confirm
 * fields survive serialisation. The JSON literals use single quotes, which the org.json parser
 * accepts.
 */
package br.com.ixdato.devtrack.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import br.com.ixdato.devtrack.models.Beacon;
import br.com.ixdato.devtrack.models.Engine;
import br.com.ixdato.devtrack.models.Portal;
import br.com.ixdato.devtrack.models.Project;
import br.com.ixdato.devtrack.models.Scanner;
import br.com.ixdato.devtrack.models.SmartTag;
import br.com.ixdato.devtrack.models.enums.OnlineStatus;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestUtilsTest {

    /**
     * Two places whose URLs p1 and p2 are referred to by the scanner and portal JSON in the tests
     * below.
     */
    private static final String PLACES = "'places':[{'url':'p1','name':'Hall','latitude':1,'longitude':2},"
            + "{'url':'p2','name':'Yard','latitude':3,'longitude':4}]";

    private static Project project(String extra) throws Exception {
        ArrayList<Project> projects = new ArrayList<>();
        // The parse must report success, so each caller gets a project that parsed without error.
        assertTrue(HttpRequestUtils.projectsFromJson(projects,
                new JSONArray("[{'url':'u/','name':'P'," + PLACES + extra + "}]")));
        return projects.get(0);
    }

    @Test
    public void projectsReadMqttFromYamlConfig() throws Exception {
        // The doubled backslash reaches the JSON parser as \n, so the config string holds real
        // newlines and reads as a nested YAML mqtt map.
        Project withMqtt = project(",'development':true,'config':'mqtt:\\n  broker: b.local\\n  port: 1884\\n  username: u'");
        assertEquals("b.local", withMqtt.getMqttBroker());
        assertEquals(1884, withMqtt.getMqttPort());
        assertEquals("u", withMqtt.getMqttUser());
        assertTrue(withMqtt.isDevelopment());

        Project plain = project("");
        assertNull(plain.getMqttBroker());
        assertEquals(0, plain.getMqttPort());
        assertFalse(plain.isDevelopment());
        // A missing port, a YAML list at the top, and a port that is not a number each leave the
        // port at 0.
        assertEquals(0, project(",'config':'mqtt:\\n  broker: b.local'").getMqttPort());
        assertEquals(0, project(",'config':'- a list'").getMqttPort());
        assertEquals(0, project(",'config':'mqtt:\\n  broker: b.local\\n  port: x'").getMqttPort());
        // Without a broker key the broker stays null even when a port is given.
        assertNull(project(",'config':'mqtt:\\n  port: 1884'").getMqttBroker());

        // An entry with only url and name makes the parse return false.
        assertFalse(HttpRequestUtils.projectsFromJson(new ArrayList<Project>(), new JSONArray("[{'url':'u','name':'P'}]")));
    }

    @Test
    public void devicesParseAndTravelInProjectParcel() throws Exception {
        Project project = project("");
        String json = "{'allocated_scanners':[{'enabled':true,'url':'s','id':'S1','friendly_name':'F','version':'1',"
                + "'mac_wifi':'5ccf7f0a1b2c','mac_ble':'5ccf7f0a1b2d','place':'p2','near_threshold':1,'near_radius':1.5,"
                + "'immediate_threshold':2,'immediate_radius':0.5,'far_threshold':3,'far_radius':9,'config':''},{'enabled':false}],"
                + "'allocated_tags':[{'enabled':true,'url':'t','id':'TDEV0A1B2C3D','friendly_name':'T','version':'2',"
                + "'mac_ble':'aabbccddeeff','is_ibeacon':false,'is_eddystone':false,'firmware_update_id':null,"
                + "'configuration_update_url':'c','configuration_update_id':7}],"
                + "'allocated_beacons':[{'enabled':true,'url':'b','id':'B','friendly_name':'B','version':'3',"
                + "'mac_ble':'112233445566','is_ibeacon':true,'uuid':'','is_eddystone':true,'namespace':null,'instanceID':'i'}]}";
        // The second scanner is disabled and is expected to be dropped.
        assertTrue(HttpRequestUtils.devicesFromJson(project, new JSONObject(json)));

        Scanner scanner = project.getScanners().get(0);
        assertEquals(1, project.getScanners().size());
        assertEquals("5ccf7f0a1b2c", scanner.getIdMacWifi());
        // The scanner's place 'p2' resolves to the same Place object as the project's second
        // place, not to a copy.
        assertSame(project.getPlaces().get(1), scanner.getPlace());
        SmartTag tag = project.getSmartTags().get(0);
        // A null firmware_update_id is read as 0.
        assertEquals(0L, (long) tag.getFirmwareUpdateOrderId());
        assertEquals(7L, (long) tag.getConfigurationOrderId());
        Beacon beacon = project.getBeacons().get(0);
        // Missing major and rssi get the defaults -1 and -1000; an empty uuid and a null namespace
        // both become null.
        assertEquals(-1, (int) beacon.getMajor());
        assertNull(beacon.getUuid());
        assertNull(beacon.getNamespace());
        assertEquals("i", beacon.getInstanceId());
        assertEquals(-1000, beacon.getRssi());

        Engine engine = new Engine();
        engine.setHost("h");
        project.getEngines().add(engine);
        Parcel parcel = Parcel.obtain();
        project.writeToParcel(parcel, 0);
        // The parcel has to be rewound to position 0 before the copy is read back from it.
        parcel.setDataPosition(0);
        Project copy = Project.CREATOR.createFromParcel(parcel);
        // After unparcelling, the scanner's place still resolves to Yard, and its online state
        // starts as NotSure.
        assertEquals("Yard", copy.getScanners().get(0).getPlace().getName());
        assertEquals(OnlineStatus.NotSure, copy.getScanners().get(0).getOnline());
        assertEquals("TDEV0A1B2C3D", copy.getSmartTags().get(0).getId());
        assertNull(copy.getBeacons().get(0).getUuid());
        assertEquals("h", copy.getEngines().get(0).getHost());
        assertEquals(project.getLastRefresh(), copy.getLastRefresh());
        assertEquals(0, copy.getPortals().size());

        // A JSON holding only allocated_scanners makes the device parse return false.
        assertFalse(HttpRequestUtils.devicesFromJson(project, new JSONObject("{'allocated_scanners':[]}")));
    }

    @Test
    public void enginesKeepOnlyEnabledAndMqttDefaults() throws Exception {
        Project project = project("");
        Map<Long, String> map = HttpRequestUtils.enginesFromJson(project, new JSONObject("{'allocated_engines':["
                + "{'enabled':true,'mac':'aabbccddeeff','url':'e','id':5,'engine':'x/5'},{'enabled':false}]}"));
        // The map goes from each enabled engine's numeric id to its engine field; the disabled
        // entry adds nothing.
        assertEquals("x/5", map.get(5L));
        // When no engine is enabled the result is null rather than an empty map.
        assertNull(HttpRequestUtils.enginesFromJson(project, new JSONObject("{'allocated_engines':[{'enabled':false}]}")));

        Engine engine = new Engine();
        // With no host or version the result is null; the port and base topic take the defaults
        // 1883 and "d/", and auth stays off because the user is null even though auth is true.
        assertNull(HttpRequestUtils.engineMqttFromJson(new JSONObject("{'auth':true,'user':null}"), engine));
        assertEquals(1883, engine.getPort());
        assertEquals("d/", engine.getBaseTopic());
        assertFalse(engine.hasAuth());

        assertEquals("v", HttpRequestUtils.engineMqttFromJson(new JSONObject(
                "{'host':'h','port':1884,'auth':true,'user':'u','password':'p','product_version':'v'}"), engine));
        ObjectMapper mapper = new ObjectMapper();
        Engine restored = mapper.readValue(mapper.writeValueAsString(engine), Engine.class);
        assertTrue(restored.hasAuth());
        assertEquals("u", restored.getUsername());
    }

    @Test
    public void portalResolvesPlacesByUrl() throws Exception {
        Project project = project("");
        Portal portal = HttpRequestUtils.portalFromJson(project,
                new JSONObject("{'id':3,'url':'x','entrance':{'url':'p2'},'exit':{'url':'p1'}}"));
        assertEquals("Yard", portal.getEntrance().getName());
        assertEquals("Hall", portal.getExit().getName());
        // A portal without entrance or exit gives null.
        assertNull(HttpRequestUtils.portalFromJson(project, new JSONObject("{'id':3,'url':'x'}")));
    }

    @Test
    public void configurationJsonMergesStoredConfig() throws Exception {
        Engine engine = new Engine();
        engine.setHost("h");
        engine.setPort(1883);
        engine.setBaseTopic("d/");
        Scanner scanner = new Scanner();
        scanner.setId("S1");
        scanner.setFriendlyName("");
        JSONObject payload = HttpRequestUtils.generateConfigurationJson(scanner, engine, "net", "pw");
        // The scanner's friendly name is empty, so the payload name falls back to its id, S1.
        assertEquals("S1", payload.getString("name"));
        assertTrue(payload.getJSONObject("settings").getBoolean("bleNordicEnable"));
        assertFalse(payload.getJSONObject("mqtt").getBoolean("auth"));
        // Without engine auth, the mqtt block has auth false and no username key.
        assertFalse(payload.getJSONObject("mqtt").has("username"));
        // a stored config with no JSON object in it
        scanner.setConfigJson("none");
        // A stored config that holds no JSON object is ignored, and the defaults are used.
        assertEquals("S1", HttpRequestUtils.generateConfigurationJson(scanner, engine, "net", "pw").getString("name"));

        engine.setHasAuth(true);
        engine.setUsername("u");
        // The stored config is a JSON object wrapped in other text; its fields override the
        // defaults, and unknown ones such as k are kept.
        scanner.setConfigJson("x{'name':'N','ota':{'enabled':false},'settings':{'bleNordicEnable':false,'k':1}}y");
        payload = HttpRequestUtils.generateConfigurationJson(scanner, engine, "net", null);
        JSONObject settings = payload.getJSONObject("settings");
        assertEquals("N", payload.getString("name"));
        assertFalse(payload.getJSONObject("ota").getBoolean("enabled"));
        assertFalse(settings.getBoolean("bleNordicEnable"));
        assertEquals(1, settings.getInt("k"));
        // The payload always carries the TLM filter, even when the stored settings have none.
        assertEquals("{\"mode\":\"TLM\"}", settings.getString("bleNordicFilter"));
        assertEquals("u", payload.getJSONObject("mqtt").getString("username"));
        // A null Wi-Fi password leaves the password key out of the wifi block.
        assertFalse(payload.getJSONObject("wifi").has("password"));
    }
}
