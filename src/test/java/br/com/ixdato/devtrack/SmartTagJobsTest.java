/*
 * End-to-end tests of the smart-tag screens: the tag list, live sensor info, single-tag
 * configuration over Bluetooth LE, firmware update and bulk configuration. Each test logs in
 * through ShellJobsTest, opens the first project and uses fake peripherals built with Ble. Each
 * peripheral records every characteristic read and write in its log, as "W uuid-part hex" or "R
 * uuid-part". Tests change a peripheral's writes hook to inject failures or side effects, and they
 * compare logs, screen texts, alerts and the reports held by the server. Helpers chain: tagList
 * gives the TAGS tab, info opens tag A from it, config opens the configuration from the info
 * screen, and bulkConfigure starts from a logged-in main.
 */
package br.com.ixdato.devtrack;

import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import br.com.ixdato.devtrack.activities.MainActivity;
import br.com.ixdato.devtrack.fragments.SmartTagListFragment;
import br.com.ixdato.devtrack.models.SmartTag;
import br.com.ixdato.devtrack.services.DfuService;
import br.com.ixdato.devtrack.services.SmartTagConfigurationService;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static br.com.ixdato.devtrack.AppDriver.lastToast;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Smart-tag jobs from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SmartTagJobsTest {
    /**
     * A and CODE_A, and B and CODE_B, pair a tag's Bluetooth address with the lock code its fake
     * peripheral accepts; the project's two smart tags are expected to carry these addresses.
     */
    private static final String A = "D4:CA:6E:0A:1B:2C", CODE_A = "6062b15b", B = "D4:CA:6E:4E:5F:6A", CODE_B = "7b9b7d74";
    /**
     * Set by tagList and used by every helper that reads strings, fragments or the selected
     * project, so tagList must run first.
     */
    private MainActivity main;
    /**
     * Binder of the real configuration service, kept so tests can read its connection state.
     */
    private SmartTagConfigurationService.ServiceBinder service;

    @Before
    public void setUp() throws Exception {
        AppDriver.fresh();
        Ble.on();
    }

    private static UUID uuid(String part) {
        // Builds a full UUID by putting the 4-hex-digit part into the fixed pattern, so
        // uuid("dc00") and the other parts name the tag's service and characteristics.
        return UUID.fromString("4449" + part + "-4449-5555-4245-4c4254564544");
    }

    /** A smart tag: advertising 500 ms, sensing 60 s, TX -4 dBm; wrong lock codes get status 3. */
    private static Ble.Peripheral tag(String address, String code) {
        Ble.Peripheral tag = new Ble.Peripheral(uuid("de00"), uuid("dc00"), uuid("dc01"), uuid("dc02"), uuid("dc03"), uuid("dc04"));
        tag.values.put(uuid("dc01"), Ble.hex("f401"));
        tag.values.put(uuid("dc02"), Ble.hex("60ea0000"));
        tag.values.put(uuid("dc03"), Ble.hex("fc"));
        Ble.Writes stores = tag.writes;
        // Writing any code other than the expected one to dc00 returns status 3; every other write
        // goes to the stored hook, which keeps the value and logs it.
        tag.writes = (c, value) -> c.equals(uuid("dc00")) && !Ble.hex(value).equals(code) ? 3 : stores.write(c, value);
        return tag.at(address);
    }

    /** Flags, UUID FEAA, Eddystone TLM (the frame after AA FE 20, padded to 13 bytes). */
    private static void advertise(String address, int rssi, String tlm) {
        // The TLM text is padded with zeros and cut to 26 hex digits, so advertise(A, -50, "00")
        // sends a TLM frame of "00" followed by 24 zeros.
        Ble.advertise(address, "TAG", rssi, Ble.hex("0201060303aafe1116aafe20" + (tlm + "00000000000000000000000000").substring(0, 26)));
    }

    private String s(int id) {
        return main.getString(id);
    }

    private static List<?> reports(String report) throws Exception {
        return AppDriver.server().reports("/api/v2/" + report + "/");
    }

    /** The TAGS tab of Demo Warehouse, devices loaded, config service run. */
    private View tagList() throws Exception {
        // The real service is bound before login, so the app uses this instance and the test can
        // read its state.
        service = (SmartTagConfigurationService.ServiceBinder) AppDriver.realService(SmartTagConfigurationService.class).onBind(null);
        main = ShellJobsTest.loggedIn();
        View devices = ShellJobsTest.openProject(main, 0).getView();
        // The project's smart tags arrive from the server after the device list opens, so this
        // waits for both before switching tabs.
        AppDriver.waitFor(() -> main.getSelectedProject().getSmartTags().size() == 2);
        ((TabLayout) devices.findViewById(R.id.config_tab_host)).getTabAt(1).select();
        AppDriver.step();
        // The TAGS tab fragment has no tag to look it up by, so it is found by its type among the
        // added fragments.
        return main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SmartTagListFragment).findFirst().get().getView();
    }

    private Fragment shown(String tag) throws Exception {
        Fragment[] shown = new Fragment[1];
        // A one-slot array carries the fragment out of the lambda, since the lambda may only use
        // effectively final locals; waiting for isResumed keeps callers from using a view that is
        // not yet laid out.
        AppDriver.waitFor(() -> (shown[0] = main.getSupportFragmentManager().findFragmentByTag(tag)) != null && shown[0].isResumed());
        return shown[0];
    }

    /** Tag A's info screen. */
    private Fragment info() throws Exception {
        ListView list = tagList().findViewById(R.id.list);
        advertise(A, -50, "00");
        // After one advertisement from A, tag A is expected as row 0 of the list.
        Ble.pass(1000);
        shadowOf(list).performItemClick(0);
        return shown("smartTagInfoTag");
    }

    /** From the info screen: the configuration, connected to tag A. */
    private Fragment config() throws Exception {
        Fragment info = shown("smartTagInfoTag");
        // A fresh advertisement is sent so tag A is in range when the configure button is clicked.
        advertise(A, -50, "00");
        AppDriver.step();
        click(info, R.id.configButton);
        Fragment config = shown("smartTagConfigTag");
        // The wait lets connection, unlock and the first reads finish before the test looks at the
        // screen or the log.
        Ble.pass(2600);
        return config;
    }

    private static void passUntil(Callable<Boolean> condition) throws Exception {
        AppDriver.waitFor(() -> {
            // Each check first lets 100 ms of Ble time pass, so the condition is polled while
            // scanning and connections go on.
            Ble.pass(100);
            return condition.call();
        });
    }

    private static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        AppDriver.step();
    }

    private static String text(View screen, int id) {
        View view = screen.findViewById(id);
        // Spinners give their selected item and every other view is read as a TextView, so one
        // list can mix both, as in the TX power check.
        return view instanceof Spinner ? ((Spinner) view).getSelectedItem().toString() : ((TextView) view).getText().toString();
    }

    private static List<String> texts(Fragment f, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids)
            texts.add(text(f.getView(), id));
        return texts;
    }

    private static String alert() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" when no alert is showing, so waitFor conditions can compare strings without a
        // null check.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() : "";
    }

    private void alerted(int title, String message) {
        // Expects "title: message" from alert() and then dismisses the alert, so the next step
        // starts with no alert open.
        assertEquals(s(title) + ": " + message, alert());
        press(BUTTON_POSITIVE);
    }

    private SmartTag tagIn(String mac) {
        return main.getSelectedProject().getSmartTags().stream().filter(t -> t.getMacBle().equals(mac)).findFirst().get();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppDriver.step();
    }

    /** The app goes to the background and comes back. */
    private void awayAndBack() {
        Instrumentation instrumentation = new Instrumentation();
        // Pause then resume, without stop, is what the test treats as leaving and coming back.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        AppDriver.step();
    }

    /** The system ends the activity, e.g. in the background. */
    private void ended() {
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnDestroy(main);
        // Runs the activity through pause, stop and destroy, without finishing it, so the tests
        // can check what the screens release when the system ends them.
        AppDriver.step();
    }

    private static boolean progressShown() {
        // Only a ProgressDialog still showing counts, so one shown and dismissed earlier does not
        // make this true.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /** From the tag list: bulk configuration of the smart tags in range, tag B selected and started. */
    private Fragment bulkConfigure() throws Exception {
        ShellJobsTest.drawer(main, R.id.bulkConfig);
        Fragment bulk = shown("bulkConfigTag");
        click(bulk, R.id.smartTags);
        advertise(A, -50, "00");
        advertise(B, -60, "00");
        Ble.pass(1000);
        ListView devices = bulk.getView().findViewById(R.id.devicesListView);
        // Even with A and B both advertising, the bulk list is expected to hold a single tag, and
        // row 0 is clicked as B.
        assertEquals(1, devices.getAdapter().getCount());
        shadowOf(devices).performItemClick(0);
        click(bulk, R.id.configButton);
        return shown("smartTagBulkConfigTag");
    }

    /** Rows as read: name, "in range", "update". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Rows are rebuilt through the adapter, and the in-range mark is found by the resource
            // the bluetooth icon was created from.
            rows.add(text(row, R.id.friendlyName) + (shadowOf(((ImageView) row.findViewById(R.id.bluetoothInRange)).getDrawable())
                    .getCreatedFromResId() == R.drawable.ic_bluetooth_found ? " in range" : "")
                    + (row.findViewById(R.id.firmwareUpdate).getVisibility() == View.VISIBLE ? " update" : ""));
        }
        return rows;
    }

    @Test
    public void tagListMarksTagsInRangeAndFiltersThem() throws Exception {
        View screen = tagList();
        ListView list = screen.findViewById(R.id.list);
        advertise(A, -50, "00");
        advertise(B, -70, "00");
        Ble.pass(1000);
        // After one second both tags are in range; Forklift 1 comes first and also shows its
        // firmware update mark.
        assertEquals(asList("Forklift 1 in range update", "Pallet 7 in range"), rows(list));
        // Only B keeps advertising for five more seconds, so A is expected to drop out of range
        // and fall below Pallet 7.
        for (int batch = 0; batch < 5; batch++) {
            advertise(B, -70, "00");
            Ble.pass(1000);
        }
        assertEquals(asList("Pallet 7 in range", "Forklift 1 update"), rows(list));

        EditText search = screen.findViewById(R.id.searchView);
        // The search matches A's address with the colons left out and the case ignored, so
        // "0A1b2C" finds D4:CA:6E:0A:1B:2C.
        search.setText("0A1b2C");
        assertEquals(asList("Forklift 1 update"), rows(list));
        search.setText("");
        SeekBar rssi = screen.findViewById(R.id.rssiFilter);
        // At progress 25, A seen at -70 is filtered out while B at -60 stays.
        rssi.setProgress(25);
        advertise(A, -70, "00");
        advertise(B, -60, "00");
        Ble.pass(1000);
        assertEquals(asList("Pallet 7 in range"), rows(list));
        // At progress 35, with B seen at -50, both tags are expected back in the list, with
        // Forklift 1 second.
        rssi.setProgress(35);
        advertise(B, -50, "00");
        Ble.pass(1000);
        assertEquals(asList("Pallet 7 in range", "Forklift 1 in range update"), rows(list));
    }

    @Test
    public void tagInfoShowsLiveSensorValuesUntilOutOfRange() throws Exception {
        Fragment info = info();
        // Three TLM frames in a row each fill different fields of the info screen, and the
        // expected texts below show the combined result.
        advertise(A, -50, "000bb81780");
        advertise(A, -50, "feff881f4103d40301");
        advertise(A, -50, "ff01f415402d808000");
        AppDriver.step();
        assertEquals(asList("3000 mV", "23.5 ºC", "-120 mg", s(R.string.no_value), "980 mg", "3", s(R.string.yes), "500 lux", "21.25 ºC",
                "45.5%RU", s(R.string.unsupported_smart_tag_sensor)), texts(info, R.id.battery, R.id.chipTemperature, R.id.xAccel, R.id.yAccel,
                R.id.zAccel, R.id.orientation, R.id.isMoving, R.id.luminosity, R.id.boardTemperature, R.id.humidity, R.id.externalTemperature));
        // After 15 s with no further advertisement, the info screen is expected to show not in
        // range and to disable configuring.
        Ble.pass(15000);
        assertEquals(asList(s(R.string.not_in_range)), texts(info, R.id.scanning));
        assertTrue(!info.getView().findViewById(R.id.configButton).isEnabled());
    }

    @Test
    public void withoutABluetoothAdapterTheTagScreensAskForBluetooth() throws Exception {
        ListView list = tagList().findViewById(R.id.list);
        // Bluetooth is switched off as unsupported only after the list has loaded, so the info
        // screen is reached but cannot scan.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        shadowOf(list).performItemClick(0);
        assertEquals(asList(s(R.string.not_in_range)), texts(shown("smartTagInfoTag"), R.id.scanning));
        ShellJobsTest.drawer(main, R.id.bulkConfig);
        click(shown("bulkConfigTag"), R.id.smartTags);
        // The bulk screen reports the missing adapter with a toast instead of opening.
        assertEquals(s(R.string.enable_bluetooth), lastToast());
    }

    @Test
    public void configurationUnlocksReadsAndWritesBack() throws Exception {
        Ble.Peripheral tag = tag(A, CODE_A);
        // With only network location available, the configuration is still expected to connect.
        Ble.networkLocationOnly();
        info();
        Fragment config = config();
        // On connect, the app writes the lock code to dc00 first and only then reads dc00 to dc03.
        assertEquals(asList("W dc00 " + CODE_A, "R dc00", "R dc01", "R dc02", "R dc03"), tag.log);
        assertEquals(asList("500", "60000", "-4"), texts(config, R.id.advertisingText, R.id.sensingText, R.id.txPowerSpinner));

        EditText advertising = config.getView().findViewById(R.id.advertisingText);
        EditText sensing = config.getView().findViewById(R.id.sensingText);
        // Each pair holds one advertising and one sensing value out of range, first below and then
        // above, and each must be refused with its own toast before any write.
        for (String[] wrong : new String[][]{{"99", "249"}, {"10241", "86400001"}}) {
            advertising.setText(wrong[0]);
            click(config, R.id.writeAdvertisingButton);
            assertEquals(s(R.string.advertising_limits), lastToast());
            sensing.setText(wrong[1]);
            click(config, R.id.writeSensingButton);
            assertEquals(s(R.string.sensing_limits), lastToast());
        }
        tag.log.clear();
        advertising.setText("2000");
        click(config, R.id.writeAdvertisingButton);
        sensing.setText("5000");
        click(config, R.id.writeSensingButton);
        ((Spinner) config.getView().findViewById(R.id.txPowerSpinner)).setSelection(7);
        click(config, R.id.writeTxPowerButton);
        // Each write is followed by a read of the same characteristic, and the values go
        // little-endian: 2000 becomes d007 and 5000 becomes 88130000.
        assertEquals(asList("W dc01 d007", "R dc01", "W dc02 88130000", "R dc02", "W dc03 04", "R dc03"), tag.log);
        assertEquals(asList("2000", "5000", "4"), texts(config, R.id.advertisingText, R.id.sensingText, R.id.txPowerSpinner));

        // While the sensing write is in flight, its dialog cancelled, two advertising writes each send their own value.
        tag.log.clear();
        Ble.Writes stores = tag.writes;
        tag.writes = (c, value) -> {
            // The original hook is restored before the nested clicks, so their writes go to the
            // tag and are logged instead of running this block again.
            tag.writes = stores;
            for (String period : new String[]{"3000", "4000"}) {
                ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_NEGATIVE).performClick();
                advertising.setText(period);
                config.getView().findViewById(R.id.writeAdvertisingButton).performClick();
            }
            return stores.write(c, value);
        };
        sensing.setText("6000");
        click(config, R.id.writeSensingButton);
        // The sensing write comes first, then the two advertising writes with their own values
        // (3000 as b80b, 4000 as a00f), and the read-backs follow in the same order.
        assertEquals(asList("W dc02 70170000", "W dc01 b80b", "W dc01 a00f", "R dc02", "R dc01", "R dc01"), tag.log);
    }

    @Test
    public void configurationErrorsGiveTheirAlerts() throws Exception {
        info();
        // The peripheral expects a code no app code matches, so every unlock gets status 3 and the
        // app gives up after two tries with a disconnected alert.
        tag(A, "00000000");
        config();
        alerted(R.string.disconnected, s(R.string.failed_password_twice));

        Ble.Peripheral tag = tag(A, CODE_A);
        Ble.Writes stores = tag.writes;
        // The unlock still succeeds, but every other write returns status 3, so the first
        // advertising write must end in failed_writing_value.
        tag.writes = (c, value) -> c.equals(uuid("dc00")) ? stores.write(c, value) : 3;
        click(config(), R.id.writeAdvertisingButton);
        alerted(R.string.error, s(R.string.failed_writing_value));

        for (int status : new int[]{133, 8}) {
            tag.connectStatus = status;
            config();
            // Status 133 has its own message, while any other status, such as 8, shows
            // error_occurred followed by the number.
            alerted(R.string.error, status == 133 ? s(R.string.error_133) : s(R.string.error_occurred) + 8);
        }
        // A peripheral offering only a random service UUID at A's address must be refused as an
        // unsupported device.
        new Ble.Peripheral(UUID.randomUUID()).at(A);
        config();
        alerted(R.string.error, s(R.string.unsupported_device));
    }

    @Test
    public void manualUnlockWritesTheTypedCodeAndCancelLeaves() throws Exception {
        Ble.Peripheral tag = tag(A, "c0ffee42");
        info();
        // With the tag's id changed, the app is expected to ask for the lock code in a dialog
        // rather than unlock on its own.
        tagIn(A).setId("ST0A1B2C3D");
        config();
        AlertDialog unlock = (AlertDialog) ShadowDialog.getLatestDialog(); // UnlockDialogFragment's
        ((EditText) unlock.findViewById(R.id.lock_code)).setText(" C0FFEE42 ");
        unlock.getButton(BUTTON_POSITIVE).performClick();
        AppDriver.step();
        assertEquals(asList("W dc00 c0ffee42", "R dc00", "R dc01", "R dc02", "R dc03"), tag.log);

        // Back leaves the configuration, so the next config() opens a new one and a new unlock
        // dialog.
        main.onBackPressed();
        config();
        unlock = (AlertDialog) ShadowDialog.getLatestDialog();
        unlock.onBackPressed(); // the back key: the dialog stays for its buttons
        AppDriver.step();
        assertTrue(unlock.isShowing());
        unlock.getButton(BUTTON_NEGATIVE).performClick();
        // Cancel in the unlock dialog returns to tag A's info screen.
        assertTrue(shown("smartTagInfoTag").isResumed());
    }

    @Test
    public void updatedFirmwareIsRetriedReportedAndItsOrderCleared() throws Exception {
        String failed = "firmwareupdate/failed_dfu";
        int reported = reports(failed).size();
        Ble.Peripheral tag = tag(A, CODE_A);
        info();
        click(config(), R.id.writeDfuButton);
        // Confirms the firmware update prompt, which starts the DFU service with an intent.
        press(BUTTON_POSITIVE);
        for (int attempt = 1; attempt <= 4; attempt++) {
            AppDriver.waitFor(() -> !AppDriver.started.isEmpty());
            Intent dfu = AppDriver.started.remove(0);
            if (attempt < 4) // the stand-in fails on a missing zip
                dfu.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI", Uri.parse("file:///missing.zip"));
            Robolectric.buildIntentService(DfuService.class, dfu).handleIntent();
            if (attempt < 4) {
                int failures = attempt;
                // A failure report is expected only once three attempts have failed: failures / 3
                // is 0 after attempts 1 and 2 and 1 after attempt 3.
                AppDriver.waitFor(() -> alert().equals(s(R.string.retry) + ": " + s(R.string.dfu_error)) && reports(failed).size() == reported + failures / 3);
                press(BUTTON_POSITIVE);
            }
        }
        AppDriver.waitFor(() -> alert().startsWith(s(R.string.dfu_finished_title)));
        // The report added by the third failure is at index reported, since earlier tests may have
        // left reports of their own.
        assertEquals(singletonMap("STDEV0A1B2C3D", 11), reports(failed).get(reported));
        List<?> reports = reports("firmwareupdate/successful_dfu");
        assertEquals(singletonMap("STDEV0A1B2C3D", 11), reports.get(reports.size() - 1));
        assertTrue(tag.log.contains("W dc04 01"));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && ((ProgressDialog) d).getProgress() == 100));
        // After success, the tag's firmware update order is cleared to 0 and an empty URL.
        assertEquals(asList(0L, ""), asList(tagIn(A).getFirmwareUpdateOrderId(), tagIn(A).getFirmwareUpdateUrl()));
    }

    @Test
    public void bulkConfigurationConfiguresTheSelectedTagsAndRetries() throws Exception {
        String dcu = "configurationupdate/successful_dcu";
        int reported = reports(dcu).size();
        Ble.Peripheral tag = tag(B, CODE_B);
        Ble.Writes stores = tag.writes;
        // Any value written to dc03 is stored as fc, so the TX power read-back never matches and
        // the bulk run must report that step as failed.
        tag.writes = (c, value) -> stores.write(c, c.equals(uuid("dc03")) ? Ble.hex("fc") : value);
        tagList();
        Fragment results = bulkConfigure();
        // Pausing and resuming during the bulk run must not stop it, since the retry button still
        // appears afterwards.
        awayAndBack();
        View retry = results.getView().findViewById(R.id.retryButton);
        passUntil(() -> retry.getVisibility() == View.VISIBLE);
        awayAndBack();
        // After the run ends and the app comes back, no progress dialog may be left showing.
        assertTrue(!progressShown());
        ListView rows = results.getView().findViewById(R.id.resultList);
        // The row's log names the setting, the value sent (0) and the value the tag returned (-4).
        assertEquals(s(R.string.failed_setting) + " " + s(R.string.tx_power) + " 0" + s(R.string.returned_to) + " -4" + s(R.string.error_retry),
                text(rows.getAdapter().getView(0, null, rows), R.id.resultLog));

        tag.writes = stores;
        tag.log.clear();
        // The failed row is selected before retry, so only tag B is configured again.
        shadowOf(rows).performItemClick(0);
        retry.performClick();
        passUntil(() -> reports(dcu).size() > reported);
        // The retry unlocks with B's code and then writes and reads back advertising, sensing and
        // TX power in that order.
        assertEquals(asList("W dc00 " + CODE_B, "R dc00", "W dc01 e803", "R dc01", "W dc02 88130000", "R dc02", "W dc03 00", "R dc03"), tag.log);
        assertEquals(singletonMap("STDEV4E5F6A7B", 21), reports(dcu).get(reported));
        assertEquals(asList("1 " + s(R.string.successful_configurations)), texts(results, R.id.resultText));
    }

    @Test
    public void endingTheBulkConfigurationScreenReleasesItsDownloadAndItsTag() throws Exception {
        tag(B, CODE_B);
        tagList();
        // Port 0 gives a free port; the server accepts the connection but never answers, so the
        // configuration download hangs until the client drops it.
        try (ServerSocket slow = new ServerSocket(0)) {
            tagIn(B).setConfigurationUrl("http://127.0.0.1:" + slow.getLocalPort() + "/");
            bulkConfigure();
            // Blocks until the app opens the download connection, so ended() runs while the
            // download is in progress.
            Socket download = slow.accept();
            ended(); // during the download: it is cancelled, its connection closed
            // If the app does not close the connection within 3 s, the read fails with a timeout
            // and the test fails; reaching end of stream means the connection was closed.
            download.setSoTimeout(3000);
            for (InputStream request = download.getInputStream(); request.read() != -1; ) {
            }
        }
        tagList();
        bulkConfigure();
        // Waits until the service is connected and discovering services, so ending the screen hits
        // a live connection.
        passUntil(() -> service.getState() == SmartTagConfigurationService.STATE_DISCOVERING_SERVICES);
        ended(); // connected to the tag: it is let go
        assertEquals(SmartTagConfigurationService.STATE_DISCONNECTED, service.getState());
    }
}
