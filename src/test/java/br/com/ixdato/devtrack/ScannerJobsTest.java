/*
 * Tests the scanner features against a real MQTT broker started on a free loopback port for each
 * test. An observer client reads the broker's $SYS subscription count, so tests can tell when the
 * app has subscribed or unsubscribed. Scanners come from ScannerDevice objects, which are kept in
 * a list so tearDown can stop them. The configuration wizard runs on Robolectric's Wi-Fi and
 * connectivity shadows, and the "devtrack.scanner" property gives the app the ScannerDevice's HTTP
 * URL. tearDown stops the devices and the broker, clears the two system properties and resets the
 * server's MQTT port to 1883.
 */
package br.com.ixdato.devtrack;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.iid.InstanceID;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import br.com.ixdato.devtrack.activities.MainActivity;
import br.com.ixdato.devtrack.fragments.DeviceListFragment;
import br.com.ixdato.devtrack.fragments.ScannerListFragment;
import br.com.ixdato.devtrack.services.MqttService;
import br.com.ixdato.devtrack.utils.SecurePreferences;
import br.com.ixdato.devtrack.utils.SharedPrefUtils;
import stubs.scanner.ScannerDevice;

import static br.com.ixdato.devtrack.AppDriver.lastToast;
import static br.com.ixdato.devtrack.AppDriver.shown;
import static br.com.ixdato.devtrack.AppDriver.texts;
import static br.com.ixdato.devtrack.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scanners: MQTT status on the Scanners tab, the live scanner view, the configuration wizard. */
@RunWith(RobolectricTestRunner.class)
public class ScannerJobsTest {

    /**
     * The app shows these IDs in upper case, split by colons, e.g. "a4cf12b3c401" becomes
     * A4:CF:12:B3:C4:01.
     */
    private static final String ENTRANCE = "a4cf12b3c401", STORAGE = "a4cf12b3c5f1";
    private final Application app = RuntimeEnvironment.getApplication();
    private Process broker;
    private int port;
    /**
     * A client of the test's own, used only to read the subscription count. It adds 1 to that
     * count.
     */
    private MqttClient observer;
    /** The broker's subscription count ($SYS): the observer's own 1, the app's 2 $online, a scanner view's 4. */
    private volatile int subscriptions = -1;
    private final List<ScannerDevice> devices = new ArrayList<>();

    /** A mosquitto of its own on 127.0.0.1, where the server's projects send the app. */
    @Before
    public void setUp() throws Exception {
        AppDriver.fresh();
        // A spinner tells its selection when laid out, as on a phone, not at once.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // A fresh port for each test keeps brokers from different tests apart.
        port = AppDriver.freePort();
        broker = AppDriver.broker(port);
        observer = new MqttClient("tcp://127.0.0.1:" + port, "observer", new MemoryPersistence());
        observer.connect();
        // The broker publishes this count by itself. The callback parses the payload as a whole
        // number.
        observer.subscribe("$SYS/broker/subscriptions/count", (t, m) -> subscriptions = Integer.parseInt(m.toString()));
        AppDriver.server().setMqttPort(port);
        // Granted up front, so the wizard can read the Wi-Fi scan results that tests set.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        for (ScannerDevice device : devices)
            device.stop();
        if (observer.isConnected())
            observer.disconnect();
        broker.destroy();
        // Waits until the broker process has exited before the next test starts its own.
        broker.waitFor();
        System.clearProperty("devtrack.scanner");
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // 1883 is the standard MQTT port. It is restored so later tests see the server's usual
        // setting.
        AppDriver.server().setMqttPort(1883);
    }

    /**
     * Every device is added to the list, so tearDown stops it even when the test fails.
     */
    private ScannerDevice device(String id) throws Exception {
        ScannerDevice device = new ScannerDevice(id);
        devices.add(device);
        return device;
    }

    /** Waits while the main looper's clock runs a second a step, for the 10 s and 45 s timers. */
    private static void tick(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            return condition.call();
        });
    }

    private static ScannerListFragment scannerTab(MainActivity main) throws Exception {
        // Waits for the device list first. More than one ScannerListFragment can exist after a
        // project switch, so only the one whose view is attached to the window counts.
        shown(main, "deviceListTag");
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ScannerListFragment && f.getView() != null && f.getView().isAttachedToWindow())
                return (ScannerListFragment) f;
        throw new AssertionError("no scanners tab");
    }

    private static List<String> rows(ScannerListFragment tab) {
        return rows((ListView) tab.getView().findViewById(R.id.list));
    }

    /** Each row of the list as its texts joined by spaces. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
        return rows;
    }

    private static String label(ScannerListFragment tab) {
        TextView label = tab.getView().findViewById(R.id.scanning);
        // Returns null while the label is hidden, so the equality checks fail instead of reading
        // stale text. String.valueOf turns that null into "null".
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : null;
    }

    /** The MQTT service's binder, as the app's screens get it. */
    private MqttService.ServiceBinder mqtt() throws Exception {
        // The one-element array lets the anonymous connection hand the binder back to this method.
        MqttService.ServiceBinder[] binder = new MqttService.ServiceBinder[1];
        app.bindService(new Intent(app, MqttService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = (MqttService.ServiceBinder) service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        waitFor(() -> binder[0] != null);
        return binder[0];
    }

    @Test
    public void theScannersTabShowsEachScannersMqttStatus() throws Exception {
        ScannerDevice entrance = device(ENTRANCE), storage = device(STORAGE);
        entrance.online("127.0.0.1", port);
        MainActivity main = ShellJobsTest.loggedIn();
        ShellJobsTest.openProject(main, 0);
        ScannerListFragment tab = scannerTab(main);
        // Only the entrance scanner is online here. The storage row carries no status word because
        // that device has not joined the broker.
        tick(() -> "Connected to MQTT".equals(label(tab)) && rows(tab).equals(Arrays.asList(
                "SC0001 A4:CF:12:B3:C4:01 Entrance scanner online", "SC0002 A4:CF:12:B3:C5:F1 Storage scanner")));
        // A connect while subscribed keeps to the one connection: the other project's alone is left at the end.
        mqtt().connect("tcp://127.0.0.1:" + port, null, null, Arrays.asList("d/" + ENTRANCE + "/$online", "d/" + STORAGE + "/$online"));

        storage.online("127.0.0.1", port);
        // The storage scanner comes online and the entrance scanner powers off, so the two rows
        // swap their status words.
        entrance.powerOff();
        tick(() -> rows(tab).equals(Arrays.asList(
                "SC0001 A4:CF:12:B3:C4:01 Entrance scanner offline", "SC0002 A4:CF:12:B3:C5:F1 Storage scanner online")));

        // Another project, whose devices arrive before the MQTT binder: this project's connection is
        // dropped and one is made with the other's topics.
        device("a4cf12b3c6a1").online("127.0.0.1", port);
        ShellJobsTest.drawer(main, R.id.projects);
        ListView projects = (ListView) shown(main, "projectListTag").getView().findViewById(R.id.projectList);
        // Waits for all four projects. Position 3 is the fourth, whose only scanner is SC0004, the
        // Dock scanner.
        waitFor(() -> projects.getAdapter() != null && projects.getAdapter().getCount() == 4);
        shadowOf(projects).performItemClick(3);
        // The main looper runs up to the device list's onResume, which posts the binder; its devices come meanwhile.
        Fragment dock;
        // One 15 s real-time deadline covers both of the loops below.
        long end = System.currentTimeMillis() + 15000;
        while ((dock = main.getSupportFragmentManager().findFragmentByTag("deviceListTag")) == null || !dock.isResumed()) {
            assertTrue(System.currentTimeMillis() < end);
            // Runs main-looper tasks one at a time, so the loop stops as soon as the device list
            // is resumed and the binder work it posted has not yet run.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Sleeps instead of running the looper, so the posted binder work still waits while the
        // project's devices finish arriving.
        while (((DeviceListFragment) dock).project.getLastRefresh() == null) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        ScannerListFragment dockTab = scannerTab(main);
        // A count of 2 is the observer's 1 plus the Dock scanner's single $online topic, which
        // shows that the first project's subscriptions are gone.
        tick(() -> "Connected to MQTT".equals(label(dockTab)) && subscriptions == 2
                && rows(dockTab).equals(Arrays.asList("SC0004 A4:CF:12:B3:C6:A1 Dock scanner online")));
    }

    @Test
    public void aBrokerOutOfReachIsNamedOnTheScannersTab() throws Exception {
        // The broker is stopped before login, so the app's connect attempt fails and the tab names
        // the error.
        broker.destroy();
        broker.waitFor();
        MainActivity main = ShellJobsTest.loggedIn();
        ShellJobsTest.openProject(main, 0);
        ScannerListFragment tab = scannerTab(main);
        waitFor(() -> String.valueOf(label(tab)).startsWith("Not connected: "));
        assertEquals("Not connected: Connection refused", label(tab));
    }

    @Test
    public void theScannerViewCountsWhatItSeesUntilABadPacketStopsIt() throws Exception {
        ScannerDevice entrance = device(ENTRANCE);
        entrance.online("127.0.0.1", port);
        MainActivity main = ShellJobsTest.loggedIn();
        ShellJobsTest.openProject(main, 0);
        ScannerListFragment tab = scannerTab(main);
        // A count of 3 is the observer plus the two $online topics, and the tab shows both scanner
        // rows.
        waitFor(() -> subscriptions == 3 && rows(tab).size() == 2);
        shadowOf((ListView) tab.getView().findViewById(R.id.list)).performItemClick(0);
        View info = shown(main, "scannerInfoTag").getView();
        assertTrue(texts(info).containsAll(Arrays.asList("SC0001", "Entrance scanner", "2.3.0",
                "A4:CF:12:B3:C4:01", "A4:CF:12:B3:C4:02", "Entrance hall")));
        // Opening the scanner view adds its 4 subscriptions, which makes 7.
        waitFor(() -> subscriptions == 7);

        // Three Wi-Fi sightings with one repeated count as 2 networks.
        entrance.seesWifi("5ccf7f000001", "5ccf7f000002", "5ccf7f000001");
        waitFor(() -> texts(info).containsAll(Arrays.asList("WiFi", "Wi-Fi networks seen: 2")));
        // a project tag twice, a beacon (not a tag), the other project tag
        entrance.seesBle("d4ca6e0a1b2c", "d4ca6e0a1b2c", "c3a11a2b3c4d", "d4ca6e4e5f6a");
        waitFor(() -> texts(info).containsAll(Arrays.asList("BLE", "Tags seen: 2")));

        // A three-byte payload that the view cannot read. The view then shows the toast and drops
        // its own subscriptions, so the count falls back to 3.
        entrance.publish("7005/report_data", new byte[] {1, 2, 3}, false);
        waitFor(() -> "Unable to retrieve the tags seen".equals(lastToast()) && subscriptions == 3);
    }

    // The wizard. The phone's Wi-Fi (scan, joining DEV-<id>, the network request) is Robolectric's.

    private Dialog lastDialog;

    /** Opens the wizard from the Scanners tab, the phone seeing these networks. */
    private View openWizard(MainActivity main, String... ssids) throws Exception {
        ScannerListFragment tab = scannerTab(main);
        waitFor(() -> rows(tab).size() == 2);
        return openWizard(main, tab.getView().findViewById(R.id.wizardButton), ssids);
    }

    /** Opens the wizard with the button, the phone seeing these networks. */
    private View openWizard(MainActivity main, View button, String... ssids) throws Exception {
        List<ScanResult> scan = new ArrayList<>();
        // Each SSID becomes a scan result with the same BSSID, level and frequency, so only the
        // names differ.
        for (String ssid : ssids)
            scan.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "", -50, 2412));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);
        button.performClick();
        View wizard = shown(main, "configWizardTag").getView();
        // The wizard counts as ready once its Next item is enabled.
        waitFor(() -> bottom(wizard).getMenu().findItem(R.id.nextButton).isEnabled());
        return wizard;
    }

    private static BottomNavigationView bottom(View wizard) {
        return wizard.findViewById(R.id.bottomNavigation);
    }

    private static void tap(View wizard, int item) throws Exception {
        bottom(wizard).setSelectedItemId(item);
        waitFor(() -> true);
    }

    private static String details(View wizard) {
        return ((TextView) wizard.findViewById(R.id.detailsText)).getText().toString();
    }

    /** The next dialog shown. */
    private AlertDialog dialog() throws Exception {
        // Dialogs are compared by identity with the last one returned. Ticking lets dialogs that
        // wait on the main looper's timers appear.
        tick(() -> ShadowDialog.getLatestDialog() != lastDialog && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        lastDialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) lastDialog;
    }

    /** Next, next and the scanner at the position: the phone then turns to the scanner's network. */
    private void chooseScanner(View wizard, int position) throws Exception {
        tap(wizard, R.id.nextButton);
        tap(wizard, R.id.nextButton);
        ListView scanners = dialog().getListView();
        assertEquals(Arrays.asList("WiFi: A4:CF:12:B3:C4:01 Entrance scanner", "WiFi: A4:CF:12:B3:C5:F1 Storage scanner"), rows(scanners));
        shadowOf(scanners).performItemClick(position);
        // Waits until the app has registered for NETWORK_STATE_CHANGED, the sign that it is
        // joining the scanner's network. Otherwise the broadcast from joinScannerNetwork would
        // reach no receiver.
        waitFor(() -> !shadowOf(app).getReceiversForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)).isEmpty());
    }

    /** The phone joins the scanner's access point and Android grants the Wi-Fi network asked for. */
    private void joinScannerNetwork() throws Exception {
        // Announces a connected Wi-Fi network. The test then waits for the app's network request
        // callback and hands it network 1 through onAvailable.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        waitFor(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty());
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(1));
    }

    @Test
    public void theWizardConfiguresAScannerThroughItsAccessPoint() throws Exception {
        ScannerDevice storage = device(STORAGE);
        // Points the app at the device's HTTP URL for the configuration requests.
        System.setProperty("devtrack.scanner", storage.url());
        MainActivity main = ShellJobsTest.loggedIn();
        ShellJobsTest.openProject(main, 0);
        // DEV-<id> is the scanner's own access point. The network chooser leaves it out, listing
        // only OfficeNet and GuestNet.
        View wizard = openWizard(main, "OfficeNet", "DEV-" + STORAGE, "GuestNet");
        // Before any change, the details name the project's network, TrackNet.
        assertTrue(details(wizard).endsWith("Network: TrackNet"));

        // another network than the project's, picked from the phone's scan, saved with its password
        wizard.findViewById(R.id.checkboxServerSsid).performClick();
        wizard.findViewById(R.id.showNetworks).performClick();
        ListView networks = dialog().getListView();
        assertEquals(Arrays.asList("OfficeNet", "GuestNet"), rows(networks));
        shadowOf(networks).performItemClick(0);
        ((TextView) wizard.findViewById(R.id.password)).setText("office123");
        wizard.findViewById(R.id.checkboxPassword).performClick();
        chooseScanner(wizard, 1);
        joinScannerNetwork();
        waitFor(() -> details(wizard).equals("Scanner: A4:CF:12:B3:C5:F1 (Storage scanner) configured successfully"));
        // the app's own connections leave the scanner's access point with the phone, its network given back
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Once configuring ends, the process is unbound from the scanner's network and the network
        // request is withdrawn.
        assertNull(cm.getBoundNetworkForProcess());
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());

        JsonNode config = storage.config();
        assertEquals("Storage scanner", config.at("/name").asText());
        assertEquals("OfficeNet office123", config.at("/wifi/ssid").asText() + " " + config.at("/wifi/password").asText());
        assertEquals("127.0.0.1:" + port, config.at("/mqtt/host").asText() + ":" + config.at("/mqtt/port").asInt());
        boolean joined = false;
        for (WifiConfiguration network : ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks())
            joined |= network.SSID.equals("\"DEV-" + STORAGE + "\"");
        assertTrue(joined);
        assertEquals("OfficeNet", SharedPrefUtils.getNetwork(app));
        // The password is read back through SecurePreferences, with the instance ID as its key
        // argument.
        assertEquals("office123", new SecurePreferences(app, "my-preferences", InstanceID.getInstance(app).getId(), true).getString("password"));
        tap(wizard, R.id.nextButton);
        shown(main, "deviceListTag");
    }

    @Test
    public void theWizardFromAScannerWhoseStoredConfigHoldsNoJsonOffersTheProjectsNetwork() throws Exception {
        MainActivity main = ShellJobsTest.loggedIn();
        ShellJobsTest.openProject(main, 0);
        ScannerListFragment tab = scannerTab(main);
        waitFor(() -> rows(tab).size() == 2);
        // "none" is not JSON. The wizard opened from this scanner still starts from the project's
        // network.
        main.getSelectedProject().getScanners().get(0).setConfigJson("none");
        shadowOf((ListView) tab.getView().findViewById(R.id.list)).performItemClick(0);
        View wizard = openWizard(main, shown(main, "scannerInfoTag").getView().findViewById(R.id.configButton), "OfficeNet");
        assertTrue(details(wizard).endsWith("Network: TrackNet"));
    }

    @Test
    public void aCustomBrokerNeedsAHostAndWithAuthenticationAUsername() throws Exception {
        ScannerDevice entrance = device(ENTRANCE);
        System.setProperty("devtrack.scanner", entrance.url());
        MainActivity main = ShellJobsTest.loggedIn();
        ShellJobsTest.openProject(main, 0);
        // a development project may use its own broker (the stand-in server's one has no scanners)
        main.getSelectedProject().setDevelopment(true);
        View wizard = openWizard(main, "OfficeNet");
        Spinner engines = wizard.findViewById(R.id.mqttServerSpinner);
        // The third entry, at position 2, is "Custom engine". Choosing it opens the broker dialog.
        assertEquals("Custom engine", engines.getItemAtPosition(2));
        for (String[] fields : new String[][] {{" ", "false", "", "8883"}, {"10.0.0.5", "true", " ", "8883"},
                {"10.0.0.5", "false", "", "99999999999"}, {"10.0.0.5", "true", "dev", "8883"}}) {
            engines.setSelection(2);
            AlertDialog custom = dialog();
            ((TextView) custom.findViewById(R.id.host)).setText(fields[0]);
            ((TextView) custom.findViewById(R.id.port)).setText(fields[3]);
            ((CheckBox) custom.findViewById(R.id.auth)).setChecked(Boolean.parseBoolean(fields[1]));
            ((TextView) custom.findViewById(R.id.username)).setText(fields[2]);
            custom.getButton(Dialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> true);
            if (!fields[2].equals("dev")) {
                assertEquals(fields[3].equals("8883") ? "Enter a host, and a username when authentication is on"
                        : "Enter a valid port number", lastToast());
                assertEquals(0, engines.getSelectedItemPosition());
            }
        }
        chooseScanner(wizard, 0);
        joinScannerNetwork();
        waitFor(() -> details(wizard).endsWith("configured successfully"));
        // The custom broker is written to the scanner as given. The Wi-Fi stays TrackNet because
        // no other network was chosen.
        assertEquals("{\"host\":\"10.0.0.5\",\"port\":8883,\"base_topic\":\"d/\",\"auth\":true,\"username\":\"dev\"}",
                entrance.config().get("mqtt").toString());
        assertEquals("TrackNet", entrance.config().at("/wifi/ssid").asText());
    }

    @Test
    public void aScannerThatGivesNoAnswerOrNeverAppearsEndsTheWizardWithTheReason() throws Exception {
        // A free port with nothing listening, so the configuration request gets no response.
        System.setProperty("devtrack.scanner", "http://127.0.0.1:" + AppDriver.freePort() + "/");
        MainActivity main = ShellJobsTest.loggedIn();
        ShellJobsTest.openProject(main, 0);
        View wizard = openWizard(main, "OfficeNet");
        chooseScanner(wizard, 0);
        // After joining, the request fails at once, so no clock ticks are needed here.
        joinScannerNetwork();
        String failed = "Error while configuring scanner A4:CF:12:B3:C4:01 (Entrance scanner)\n";
        waitFor(() -> details(wizard).equals(failed + "The scanner gave no response"));
        tap(wizard, R.id.nextButton);

        View again = openWizard(main, "OfficeNet");
        // This time the test never joins the scanner's network, so only advancing the clock past
        // the wait gives the timeout message.
        chooseScanner(again, 0);
        tick(() -> details(again).equals(failed + "The scanner did not answer in time"));
    }

    /** Android's Wi-Fi lists no configured networks while it is off. */
    @Implements(WifiManager.class)
    public static class ShadowWifiOff extends ShadowWifiManager {
        @Implementation
        @Override
        protected List<WifiConfiguration> getConfiguredNetworks() {
            // Returns null while Wi-Fi is off, and the usual list otherwise.
            return isWifiEnabled() ? super.getConfiguredNetworks() : null;
        }
    }

    @Test
    @Config(shadows = ShadowWifiOff.class)
    public void wifiOffSendsTheWizardBackOrEndsItAtTheTimeout() throws Exception {
        System.setProperty("devtrack.scanner", "http://127.0.0.1:" + AppDriver.freePort() + "/");
        MainActivity main = ShellJobsTest.loggedIn();
        ShellJobsTest.openProject(main, 0);
        View wizard = openWizard(main, "OfficeNet");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        tap(wizard, R.id.nextButton);
        tap(wizard, R.id.nextButton);
        shadowOf(dialog().getListView()).performItemClick(0);
        // With Wi-Fi off, choosing a scanner only asks the user to enable Wi-Fi.
        waitFor(() -> "Enable Wi-Fi".equals(lastToast()));
        // 46 s passes the 45 s timer. The wizard is then back at its first page, naming TrackNet,
        // with Previous enabled.
        ShadowLooper.idleMainLooper(46, TimeUnit.SECONDS);
        assertTrue(details(wizard).endsWith("Network: TrackNet"));
        assertTrue(bottom(wizard).getMenu().findItem(R.id.previousButton).isEnabled());

        // Wi-Fi turned off while the scanner is awaited
        wifi.setWifiEnabled(true);
        chooseScanner(wizard, 0);
        // Wi-Fi goes off after the scanner is chosen, so the wait runs out and ends with the
        // timeout message.
        wifi.setWifiEnabled(false);
        tick(() -> details(wizard).endsWith("\nThe scanner did not answer in time"));
    }
}
