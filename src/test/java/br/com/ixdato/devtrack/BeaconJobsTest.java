/*
 * Robolectric tests drive the beacon screens the way a user would: a logged-in main activity, the
 * first project's beacon tab, a beacon's live view, and its Eddystone or iBeacon configuration
 * screen. The helpers chain in that order, from beaconList to beaconInfo to configure. heard
 * builds advertisements for the Ble helper, and eddystone() and ibeacon() build peripherals whose
 * characteristic values and write handlers act like configurable beacons. Assertions read screen
 * texts, toasts and each peripheral's log, where an entry is R or W, the last four digits of the
 * characteristic's first UUID group, and any hex written. Configuration tests register the real
 * service with AppDriver.realService before opening the screen, so that its bind and start intents
 * reach it.
 */
package br.com.ixdato.devtrack;

import android.app.Dialog;
import android.app.Instrumentation;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import br.com.ixdato.devtrack.activities.MainActivity;
import br.com.ixdato.devtrack.fragments.BeaconListFragment;
import br.com.ixdato.devtrack.models.Beacon;
import br.com.ixdato.devtrack.services.EddystoneBeaconConfigService;
import br.com.ixdato.devtrack.services.IbeaconConfigurationService;

import static br.com.ixdato.devtrack.AppDriver.lastToast;
import static br.com.ixdato.devtrack.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Beacons: list, live view, Eddystone and iBeacon configuration, on simulated beacons. */
@RunWith(RobolectricTestRunner.class)
public class BeaconJobsTest {
    /**
     * heard advertises GATE under one device name and every other address under the other.
     */
    static final String GATE = "C3:A1:1A:2B:3C:4D", DOCK = "C3:A1:5E:6F:7A:8B";
    /** Flags, Eddystone and Eddystone configuration service UUIDs. */
    static final String[] EDDYSTONE = {"01", "06", "03", "AAFE", "07", "95E2EDEB1BA0398ADF4BD38E0075C8A3"};
    /** The key derived from "1A2B3C4D" (CRC-32 chain, computed apart from the app). */
    static final String NAME_KEY = "1b4759eea5bd42ff62993a790a74d94e", UID_SLOT = "00EEEDD1EBEAC04E5DEFA0171A2B3C4D0003",
            TLM_SLOT = "20000BB81780000003E800008CA0";

    /**
     * Resets server state, receivers and started intents through AppDriver.fresh, then turns on
     * the Ble helper's Bluetooth before any screen is opened.
     */
    @Before
    public void setUp() throws Exception {
        AppDriver.fresh();
        Ble.on();
    }

    static void heard(String address, int rssi, String... frames) {
        // Extra frames go after the fixed EDDYSTONE entries, so every advertisement carries the
        // flags and the service UUIDs, and a call with no frames just has the beacon heard at that
        // rssi.
        String[] ads = Arrays.copyOf(EDDYSTONE, EDDYSTONE.length + frames.length);
        System.arraycopy(frames, 0, ads, EDDYSTONE.length, frames.length);
        Ble.advertise(address, GATE.equals(address) ? "BCDEV1A2B3C4D" : "BCDEV5E6F7A8B", rssi, Ble.record(ads));
    }

    /** The BEACONS tab of the first project, once its two beacons are listed. */
    static ListView beaconList(MainActivity main) throws Exception {
        // Tab index 2 is the BEACONS tab; waiting first for the fragment's view and then for two
        // rows keeps the list from being read before the project's beacons have loaded.
        View devices = ShellJobsTest.openProject(main, 0).getView();
        ((TabLayout) devices.findViewById(R.id.config_tab_host)).getTabAt(2).select();
        AppDriver.waitFor(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BeaconListFragment && f.getView() != null));
        Fragment f = main.getSupportFragmentManager().getFragments().stream().filter(x -> x instanceof BeaconListFragment).findFirst().get();
        ListView list = f.getView().findViewById(R.id.list);
        AppDriver.waitFor(() -> list.getAdapter().getCount() == 2);
        return list;
    }

    static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        // Each friendly name ends with ';', for example "Dock beacon;Gate beacon;", so the order
        // is checked too and an empty list gives "".
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.append(((Beacon) list.getAdapter().getItem(i)).getFriendlyName()).append(';');
        return out.toString();
    }

    static int mark(ListView list, int row, int id) {
        // Passing null as convertView makes the adapter build a fresh row, whose ImageView reports
        // the drawable resource it was created from.
        ImageView view = list.getAdapter().getView(row, null, list).findViewById(id);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static Fragment screen(MainActivity main, String tag) throws Exception {
        // Waits only until the tag exists, not until the fragment has its view.
        AppDriver.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The beacon's live view, opened from the list. */
    static View beaconInfo(MainActivity main, String name) throws Exception {
        ListView list = beaconList(main);
        // Picks row 0 when the first listed name starts with the given name, otherwise row 1; this
        // relies on beaconList returning exactly two rows.
        shadowOf(list).performItemClick(rows(list).startsWith(name) ? 0 : 1);
        return screen(main, "beaconInfoTag").getView();
    }

    /** The configuration screen of the beacon, from its live view, once connected. */
    static View configure(MainActivity main, String address, String tag) throws Exception {
        View info = beaconInfo(main, GATE.equals(address) ? "Gate" : "Dock");
        // The beacon is advertised and the looper stepped first, so the live view has taken that
        // advertisement before the configuration button is clicked.
        heard(address, -50);
        AppDriver.step();
        info.findViewById(R.id.configButton).performClick();
        View screen = screen(main, tag).getView();
        // Time passes only after the configuration screen exists, so its connection work runs
        // before the caller reads the screen.
        Ble.pass(2600);
        return screen;
    }

    /**
     * Returns the most recent dialog of the test, which is still an earlier one if this button
     * opened none.
     */
    static Dialog tap(View screen, int button) {
        screen.findViewById(button).performClick();
        AppDriver.step();
        return ShadowDialog.getLatestDialog();
    }

    static void ok(Dialog dialog) {
        // button1 is the positive button; stepping afterwards lets whatever it posts run.
        dialog.findViewById(android.R.id.button1).performClick();
        AppDriver.step();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void type(View view, Object... idsAndTexts) {
        // Arguments alternate view id and text; an odd count throws ArrayIndexOutOfBoundsException
        // at the last id.
        for (int i = 0; i < idsAndTexts.length; i += 2)
            ((TextView) view.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
    }

    /**
     * Checks sort order, the in-range and protocol marks, address search and the RSSI slider, with
     * the list updating after each Ble.pass.
     */
    @Test
    public void beaconListMarksBeaconsInRangeAndFilters() throws Exception {
        ListView list = beaconList(ShellJobsTest.loggedIn());
        View screen = (View) list.getParent();
        // Before any advertisement, Dock comes first; after Gate is heard it moves to the top with
        // the found icon and the Eddystone logo rather than the gray one, and Dock keeps the
        // iBeacon logo.
        assertEquals("Dock beacon;Gate beacon;", rows(list));
        heard(GATE, -55);
        Ble.pass(1000);
        assertEquals("Gate beacon;Dock beacon;", rows(list));
        assertEquals(R.drawable.ic_bluetooth_found, mark(list, 0, R.id.bluetoothInRange));
        assertEquals(R.drawable.ic_bluetooth, mark(list, 1, R.id.bluetoothInRange));
        assertEquals(R.drawable.eddystone_logo, mark(list, 0, R.id.eddystone));
        assertEquals(R.drawable.gray_eddystone_logo, mark(list, 1, R.id.eddystone));
        assertEquals(R.drawable.ibeacon_logo, mark(list, 1, R.id.iBeacon));

        // Search matches the address digits 5E6F, which only DOCK contains.
        type(screen, R.id.searchView, "5E6F");
        assertEquals("Dock beacon;", rows(list));
        screen.findViewById(R.id.clearSearch).performClick();
        ((SeekBar) screen.findViewById(R.id.rssiFilter)).setProgress(10);
        // With the slider at 10, no beacon is shown. Fresh advertisements at -45 and -58 then show
        // only Gate. At 20 the label reads -60dBm and Dock at -58 passes.
        assertEquals("", rows(list));
        heard(GATE, -45);
        heard(DOCK, -58);
        Ble.pass(1000);
        assertEquals("Gate beacon;", rows(list));
        ((SeekBar) screen.findViewById(R.id.rssiFilter)).setProgress(20);
        heard(DOCK, -58);
        Ble.pass(1000);
        assertEquals("Gate beacon;Dock beacon;", rows(list));
        assertEquals("-60dBm", text(screen, R.id.rssiParameter));
    }

    @Test
    public void beaconInfoShowsTheFramesHeardAndMarksWhatDiffersFromTheServer() throws Exception {
        // Frames heard at GATE: TLM, a UID whose instance ends in 0004 instead of 0003, a URL
        // frame and manufacturer-specific data with an iBeacon; each of them appears among the
        // visible texts.
        MainActivity main = ShellJobsTest.loggedIn();
        View info = beaconInfo(main, "Gate");
        heard(GATE, -50, "16", "AAFE" + TLM_SLOT);
        heard(GATE, -50, "16", "AAFE" + UID_SLOT.replace("0003", "0004") + "0000");
        heard(GATE, -50, "16", "AAFE10EE036578616D706C6507");
        heard(GATE, -50, "FF", "4C000215F7826DA64FA24E988024BC5B71E0893E00C80009C5");
        AppDriver.step();
        assertTrue(texts(info).containsAll(Arrays.asList("3000 mV", "23.5 ºC", "0d 1h 0min 0s", "1000", "1A2B3C4D0004",
                "https://example.com", "F7826DA6-4FA2-4E98-8024-BC5B71E0893E", "200", "9")));
        // The UID and iBeacon data heard differ from what the server holds, so both not-up-to-date
        // marks are shown.
        assertEquals(View.VISIBLE, info.findViewById(R.id.eddystoneNotUpToDate).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.ibeaconNotUpToDate).getVisibility());
        // The test expects the mark to hide for the lower-case UID, so hex case does not count as
        // a difference; the Eddystone mark turns INVISIBLE, while the iBeacon mark turns GONE.
        heard(GATE, -50, "16", "AAFE" + UID_SLOT.toLowerCase() + "0000");
        heard(GATE, -50, "FF", "4C000215F7826DA64FA24E988024BC5B71E0893E00C80001C5");
        AppDriver.step();
        assertEquals(View.INVISIBLE, info.findViewById(R.id.eddystoneNotUpToDate).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.ibeaconNotUpToDate).getVisibility());

        // Tapping the URL starts an activity that carries the URL as its data.
        info.findViewById(R.id.url).performClick();
        assertEquals("https://example.com", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(info.findViewById(R.id.configButton).isEnabled());
    }

    static UUID ecs(int n) {
        // ecs(7) gives a3c87507-…; the last two digits of the first group hold n, which the write
        // handler reads back out.
        return UUID.fromString(String.format("a3c875%02x-8ed3-4bdf-8a39-a01bebede295", n));
    }

    static byte[] aes(String key, byte[] data) throws Exception {
        // Computes the expected unlock token the same way the simulated beacon checks it: a single
        // AES-128-ECB block under the hex key.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Ble.hex(key), "AES"));
        return cipher.doFinal(data);
    }

    /**
     * A simulated Eddystone beacon at GATE: the Eddystone configuration service, locked with the key
     * (it checks the token against its challenge), the interval and three slots, which read back
     * with the TX power; factory reset restores all of it.
     */
    static Ble.Peripheral eddystone(String key, String interval, String... slots) {
        // Characteristics ecs(1) to ecs(12) sit under service ecs(0); values[i] is the initial
        // value of ecs(i + 1).
        UUID[] characteristics = new UUID[12];
        for (int i = 0; i < 12; i++)
            characteristics[i] = ecs(i + 1);
        Ble.Peripheral beacon = new Ble.Peripheral(ecs(0), characteristics).at(GATE);
        byte[][] slot = new byte[3][];
        // values[6] is 32 zero digits, so the first challenge on ecs(7) is 16 zero bytes, which is
        // why the first expected token is aes(key, new byte[16]). values[1] makes slot 0 active,
        // and the null for ecs(11) is skipped, so reset never stores a value for it.
        String[] values = {"000300030007ECF0F4F8FC0004", "00", interval, "F8", "EE", "00", String.format("%032d", 0),
                String.format("%064d", 0), String.format("%032d", 0), slots[0], null, "01"};
        // Restores every characteristic and all three slots; it runs at setup and again whenever
        // ecs(11) is written.
        Runnable reset = () -> {
            for (int i = 0; i < 12; i++)
                if (values[i] != null)
                    beacon.values.put(characteristics[i], Ble.hex(values[i]));
            for (int i = 0; i < 3; i++)
                slot[i] = Ble.hex(slots[i]);
        };
        reset.run();
        beacon.writes = (uuid, value) -> {
            // For ecs(n) the upper 32 bits are 0xa3c875nn, so the mask yields n: 7 for the
            // challenge, 10 for slot data.
            int characteristic = (int) (uuid.getMostSignificantBits() >> 32) & 0xFF;
            byte[] challenge = beacon.values.get(ecs(7));
            try {
                // A token on ecs(7) that differs from the challenge encrypted under key returns 8
                // and sets every challenge byte to challenge[0] + 1, so the next attempt faces a
                // new challenge; a correct token is accepted but not stored.
                if (characteristic == 7 && !Arrays.equals(aes(key, challenge), value)) {
                    Arrays.fill(challenge, (byte) (challenge[0] + 1));
                    return 8;
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            String written = Ble.hex(value);
            // ecs(11) restores everything. A write to ecs(10) fills the slot chosen by ecs(2)'s
            // first byte: 00 empties it, 20 stores TLM_SLOT, data starting with 40 is kept as
            // written, and any other data gets EE inserted after its first byte, which is the
            // read-back form described above.
            if (characteristic == 11)
                reset.run();
            else if (characteristic == 10)
                slot[beacon.values.get(ecs(2))[0]] = Ble.hex(written.equals("00") ? "" : written.equals("20") ? TLM_SLOT
                        : written.startsWith("40") ? written : written.substring(0, 2) + "EE" + written.substring(2));
            else if (characteristic != 7)
                beacon.values.put(uuid, value);
            // After every accepted write, ecs(6) reads 1 and ecs(10) holds the active slot, so
            // switching slots through ecs(2) changes what the next ecs(10) read returns.
            beacon.values.put(ecs(6), new byte[]{1});
            beacon.values.put(ecs(10), slot[beacon.values.get(ecs(2))[0]]);
            return 0;
        };
        return beacon;
    }

    /** Writes the active slot through the slot dialog: the frame type's position, then fields. */
    static void slot(View screen, int type, Object... idsAndTexts) {
        // Spinner positions used by these tests are 0 UID, 1 URL, 2 TLM and 3 iBeacon, as the
        // headers shown after each write confirm.
        Dialog dialog = tap(screen, R.id.slotButton);
        ((Spinner) dialog.findViewById(R.id.frameTypeSpinner)).setSelection(type);
        type(dialog.getWindow().getDecorView(), idsAndTexts);
        ok(dialog);
    }

    static void shows(View screen, int id, String text) throws Exception {
        // AppDriver.waitFor steps the looper until the text matches, and fails after 15 s.
        AppDriver.waitFor(() -> text(screen, id).equals(text));
    }

    @Test
    public void eddystoneConfigurationUnlocksReadsEverySlotAndWritesThem() throws Exception {
        // Slots 0 and 1 hold UID and TLM and slot 2 is empty; the beacon accepts NAME_KEY, the
        // first key the app tries.
        Ble.Peripheral beacon = eddystone(NAME_KEY, "03E8", UID_SLOT, TLM_SLOT, "");
        AppDriver.realService(EddystoneBeaconConfigService.class);
        View screen = configure(ShellJobsTest.loggedIn(), GATE, "eddystoneBeaconConfigTag");
        shows(screen, R.id.frameTypeHeader, "UID");
        // Unlock sequence: read ecs(6), read the challenge on ecs(7), write the token for the zero
        // challenge, then read ecs(6) again.
        assertEquals(Arrays.asList("R 7506", "R 7507", "W 7507 " + Ble.hex(aes(NAME_KEY, new byte[16])), "R 7506"), beacon.log.subList(0, 4));
        // Log entries 15 to 20: the app selects slots 1, 2 and 0 through ecs(2), reads ecs(10)
        // after each, and then reads ecs(12).
        assertEquals("[W 7502 01, R 750a, W 7502 02, R 750a, W 7502 00, R 750c]", beacon.log.subList(15, 21).toString());
        assertTrue(texts(screen).containsAll(Arrays.asList("-8 dBm", "1000 ms", "0xEDD1EBEAC04E5DEFA017", "0x1A2B3C4D0003")));
        assertEquals("Slot 0: UID\nSlot 1: TLM\nSlot 2: EMPTY", text(tap(screen, R.id.slotInformationButton).getWindow().getDecorView(), android.R.id.message));
        assertTrue(text(tap(screen, R.id.broadcastCapabilitiesButton).getWindow().getDecorView(), android.R.id.message)
                .endsWith("Frame types: UID, URL, TLM\nTX power levels (dBm): -20, -16, -12, -8, -4, 0, 4"));

        Spinner slots = screen.findViewById(R.id.slotSpinner);
        slots.setSelection(1);
        shows(screen, R.id.frameTypeHeader, "TLM");
        assertTrue(texts(screen).containsAll(Arrays.asList("3000 mV", "23.5", "1000", "0d 1h 0min 0s")));
        AlertDialog tx = (AlertDialog) tap(screen, R.id.txPowerButton);
        // Checks the fifth TX power entry; pressing OK writes it, and the read-back shows -4 dBm.
        tx.getListView().setItemChecked(4, true);
        ok(tx);
        shows(screen, R.id.txPowerValue, "-4 dBm");
        Dialog interval = tap(screen, R.id.advertisementIntervalButton);
        type(interval.getWindow().getDecorView(), R.id.advIntervalText, "600");
        ok(interval);
        shows(screen, R.id.advertisementIntervalValue, "600 ms");

        // Slot 2 starts empty, and each slot dialog below replaces its frame with a new type, read
        // back through ecs(10).
        slots.setSelection(2);
        shows(screen, R.id.frameTypeHeader, "Empty");
        slot(screen, 1, R.id.urlEdit, "https://example.com");
        shows(screen, R.id.urlText, "https://example.com");
        slot(screen, 3, R.id.uuidEdit, "f7826da6-4fa2-4e98-8024-bc5b71e0893e", R.id.majorEdit, "300", R.id.minorEdit, "2");
        shows(screen, R.id.frameTypeHeader, "iBeacon");
        assertTrue(texts(screen).containsAll(Arrays.asList("F7826DA64FA24E988024BC5B71E0893E", "300", "2")));
        slot(screen, 0, R.id.namespaceEdit, "EDD1EBEAC04E5DEFA017", R.id.instanceEdit, "1A2B3C4D0005");
        shows(screen, R.id.instanceText, "0x1A2B3C4D0005");
        slot(screen, 2);
        shows(screen, R.id.frameTypeHeader, "TLM");
        // Clearing slot 2 is allowed because slots 0 and 1 still hold frames.
        ok(tap(screen, R.id.clearSlotButton));
        shows(screen, R.id.frameTypeHeader, "Empty");
        // Each ecs(10) write is followed by an ecs(10) read, and the URL and iBeacon writes are
        // also followed by a TX power write and read on ecs(4).
        assertTrue(beacon.log.toString().contains("W 750a 10036578616d706c6507, R 750a, W 7504 fc, R 7504, "
                + "W 750a 40f7826da64fa24e988024bc5b71e0893e2c010200, R 750a, W 7504 fc, R 7504, W 750a 00edd1ebeac04e5defa0171a2b3c4d0005"));

        // The expected values are the initial ones, which the beacon's reset restores.
        ok(tap(screen, R.id.factoryResetButton));
        shows(screen, R.id.txPowerValue, "-8 dBm");
        assertEquals("UID", text(screen, R.id.frameTypeHeader));
        assertEquals("1000 ms", text(screen, R.id.advertisementIntervalValue));
    }

    @Test
    public void eddystoneUnlockRetriesWithTheDefaultKeyThenGivesUp() throws Exception {
        // The beacon's key matches neither NAME_KEY nor the all-F key that the app tries next, so
        // both unlock attempts fail.
        Ble.Peripheral beacon = eddystone("000102030405060708090A0B0C0D0E0F", "03E8", UID_SLOT, "", "");
        AppDriver.realService(EddystoneBeaconConfigService.class);
        MainActivity main = ShellJobsTest.loggedIn();
        configure(main, GATE, "eddystoneBeaconConfigTag");
        AppDriver.waitFor(() -> main.getString(R.string.not_able_to_unlock).equals(lastToast()));
        // After the first refused token every challenge byte is 0 + 1, so the second token is
        // computed over sixteen bytes of 1.
        byte[] second = new byte[16];
        Arrays.fill(second, (byte) 1);
        assertEquals(Arrays.asList("R 7506", "R 7507", "W 7507 " + Ble.hex(aes(NAME_KEY, new byte[16])), "R 7506", "R 7507",
                "W 7507 " + Ble.hex(aes("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF", second)), "R 7506", "R 7507"), beacon.log);
        // After the failure toast, the app returns to the live view.
        screen(main, "beaconInfoTag");
    }

    @Test
    public void eddystoneConfigurationWithNetworkLocationOutlivesAPauseAndTheBeaconDisconnecting() throws Exception {
        Ble.Peripheral beacon = eddystone(NAME_KEY, "03E8", UID_SLOT, "", "");
        AppDriver.realService(EddystoneBeaconConfigService.class);
        MainActivity main = ShellJobsTest.loggedIn();
        // With only network location available, the configuration flow is still expected to reach
        // the UID slot.
        Ble.networkLocationOnly();
        View screen = configure(main, GATE, "eddystoneBeaconConfigTag");
        shows(screen, R.id.frameTypeHeader, "UID");
        // Pausing and resuming the activity must leave no waiting dialog showing.
        new Instrumentation().callActivityOnPause(main);
        new Instrumentation().callActivityOnResume(main);
        AppDriver.step();
        assertFalse(waiting());

        // The beacon drops the connection; the screen's buttons then reach the beacon no more.
        BluetoothGatt gatt = shadowOf(Ble.adapter().getRemoteDevice(GATE)).getBluetoothGatts().get(0);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        AppDriver.step();
        // Log size before the taps; once the beacon is disconnected, none of the four buttons may
        // add a read or a write.
        int logged = beacon.log.size();
        tap(screen, R.id.slotButton);
        tap(screen, R.id.advertisementIntervalButton);
        ok(tap(screen, R.id.factoryResetButton));
        ok(tap(screen, R.id.txPowerButton));
        assertEquals(logged, beacon.log.size());
    }

    @Test
    public void eddystoneSlotsCannotBeAddedBeyondTheIntervalNorTheLastOneCleared() throws Exception {
        // With interval 012C and only a TLM frame in slot 0, the last slot cannot be cleared and
        // no slot can be added, so no ecs(10) write reaches the beacon.
        Ble.Peripheral beacon = eddystone(NAME_KEY, "012C", TLM_SLOT, "", "");
        AppDriver.realService(EddystoneBeaconConfigService.class);
        MainActivity main = ShellJobsTest.loggedIn();
        View screen = configure(main, GATE, "eddystoneBeaconConfigTag");
        shows(screen, R.id.frameTypeHeader, "TLM");
        tap(screen, R.id.clearSlotButton);
        assertEquals(main.getString(R.string.cant_clear_last_slot), lastToast());
        ((Spinner) screen.findViewById(R.id.slotSpinner)).setSelection(1);
        shows(screen, R.id.frameTypeHeader, "Empty");
        tap(screen, R.id.slotButton);
        assertEquals(main.getString(R.string.cant_add_another_slot), lastToast());
        assertFalse(beacon.log.toString().contains("W 750a"));
    }

    @Test
    public void eddystoneConfigurationOfABeaconWithoutTheServiceSaysSoAndGoesBack() throws Exception {
        // The peripheral offers only a service other than ecs(0), so the app finds no Eddystone
        // configuration service, shows the not-supported dialog and disconnects.
        new Ble.Peripheral(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")).at(GATE);
        AppDriver.realService(EddystoneBeaconConfigService.class);
        MainActivity main = ShellJobsTest.loggedIn();
        configure(main, GATE, "eddystoneBeaconConfigTag");
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && main.getString(R.string.device_not_supported).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertFalse(shadowOf(shadowOf(Ble.adapter().getRemoteDevice(GATE)).getBluetoothGatts().get(0)).isConnected());
        // Dismissing the dialog returns to the live view.
        ok(ShadowAlertDialog.getLatestAlertDialog());
        screen(main, "beaconInfoTag");
    }

    /** A simulated iBeacon at DOCK with Nordic's configuration service (955A1523-…): UUID, RSSI, major and minor, interval, LED, TX. */
    static Ble.Peripheral ibeacon() {
        // values pairs each characteristic's two-digit suffix, placed after 955a15 in its UUID,
        // with that characteristic's initial hex value.
        UUID[] characteristics = new UUID[6];
        String[] values = {"24", "F7826DA64FA24E988024BC5B71E0893E", "25", "C5", "26", "00C80002", "28", "F401", "29", "01", "2A", "F8"};
        for (int i = 0; i < 6; i++)
            characteristics[i] = UUID.fromString("955a15" + values[2 * i] + "-0fe2-f5aa-a094-84b8d4f3e8ad");
        Ble.Peripheral beacon = new Ble.Peripheral(UUID.fromString("955a1523-0fe2-f5aa-a094-84b8d4f3e8ad"), characteristics).at(DOCK);
        for (int i = 0; i < 6; i++)
            beacon.values.put(characteristics[i], Ble.hex(values[2 * i + 1]));
        return beacon;
    }

    static boolean waiting() {
        // True while the most recent dialog is showing, which the iBeacon tests use to tell that a
        // read or write is still in progress.
        return ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void ibeaconConfigurationReadsTheBeaconAndReadsBackEachWrite() throws Exception {
        Ble.Peripheral beacon = ibeacon();
        AppDriver.realService(IbeaconConfigurationService.class);
        Ble.networkLocationOnly();
        View screen = configure(ShellJobsTest.loggedIn(), DOCK, "ibeaconConfigTag");
        AppDriver.waitFor(() -> !waiting());
        assertEquals("[R 1524, R 1526, R 1525, R 1528, R 1529, R 152a]", beacon.log.toString());
        assertEquals("f7826da6-4fa2-4e98-8024-bc5b71e0893e", text(screen, R.id.uuidText));
        assertEquals("200 2 500 -8", text(screen, R.id.majorText) + " " + text(screen, R.id.minorText) + " "
                + text(screen, R.id.advertisementText) + " " + ((Spinner) screen.findViewById(R.id.txPowerSpinner)).getSelectedItem());

        // The UUID gains a leading 0, major and minor become 0300 and 7, the interval 0700, and TX
        // power takes spinner position 6; the read-back texts drop the leading zeros.
        type(screen, R.id.uuidText, "0F7826DA-4FA2-4E98-8024-BC5B71E0893E", R.id.majorText, "0300", R.id.minorText, "7", R.id.advertisementText, "0700");
        ((Spinner) screen.findViewById(R.id.txPowerSpinner)).setSelection(6);
        // Each write button shows the waiting dialog until its write and read-back are done, which
        // the log from entry 6 on confirms.
        for (int button : new int[]{R.id.writeUuidButton, R.id.writeMajorAndMinorButton, R.id.writeTxPowerButton, R.id.writeAdvertisementButton}) {
            screen.findViewById(button).performClick();
            assertTrue(waiting());
            AppDriver.waitFor(() -> !waiting());
        }
        assertEquals("[W 1524 0f7826da4fa24e988024bc5b71e0893e, R 1524, W 1526 012c0007, R 1526, W 152a fc, R 152a, W 1528 bc02, R 1528]",
                beacon.log.subList(6, 14).toString());
        assertEquals("0f7826da-4fa2-4e98-8024-bc5b71e0893e 300 700", text(screen, R.id.uuidText) + " " + text(screen, R.id.majorText)
                + " " + text(screen, R.id.advertisementText));
    }

    @Test
    public void ibeaconConfigurationRefusesValuesOutOfRange() throws Exception {
        Ble.Peripheral beacon = ibeacon();
        AppDriver.realService(IbeaconConfigurationService.class);
        MainActivity main = ShellJobsTest.loggedIn();
        View screen = configure(main, DOCK, "ibeaconConfigTag");
        AppDriver.waitFor(() -> !waiting());
        // Each row gives the field, the text typed, the button pressed and the expected toast.
        // Fields keep their bad text, so the third row leaves minor at 65536, and the empty major
        // is still reported ahead of the range check.
        Object[][] refused = {{R.id.uuidText, "f7826da6-4fa2-4e98-8024-bc5b71e0893", R.id.writeUuidButton, R.string.invalid_uuid_message},
                {R.id.minorText, "65536", R.id.writeMajorAndMinorButton, R.string.invalid_major_minor_message},
                {R.id.majorText, "", R.id.writeMajorAndMinorButton, R.string.major_minor_empty},
                {R.id.advertisementText, "99", R.id.writeAdvertisementButton, R.string.invalid_advertisement_message},
                {R.id.advertisementText, "1001", R.id.writeAdvertisementButton, R.string.invalid_advertisement_message}};
        for (Object[] value : refused) {
            type(screen, value[0], value[1]);
            screen.findViewById((Integer) value[2]).performClick();
            assertEquals(main.getString((Integer) value[3]), lastToast());
        }
        // Only the six initial reads are logged, so no refused value reached the beacon.
        assertEquals(6, beacon.log.size());
    }
}
