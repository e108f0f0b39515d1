/*
 * Robolectric tests of the device list screen and what hangs off it: pull to refresh, CSV export,
 * offline mode, drawer guards and the engine list. Each test starts from AppDriver.fresh(), logs
 * in through ShellJobsTest.loggedIn(), and opens a project by its position in the project list. It
 * then checks titles, view texts, toasts, shared preferences, files and the intents the activity
 * started, along with what AppDriver.server() recorded. The helpers loaded and menu wait for the
 * app before acting. offline builds on loaded, so the offline tests begin with a finished
 * download.
 */
package br.com.ixdato.devtrack;

import android.Manifest;
import android.app.Application;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import br.com.ixdato.devtrack.activities.LoginActivity;
import br.com.ixdato.devtrack.activities.MainActivity;
import br.com.ixdato.devtrack.fragments.DeviceListFragment;
import br.com.ixdato.devtrack.models.Project;
import br.com.ixdato.devtrack.utils.SharedPrefUtils;

import static br.com.ixdato.devtrack.AppDriver.follow;
import static br.com.ixdato.devtrack.AppDriver.lastToast;
import static br.com.ixdato.devtrack.AppDriver.shown;
import static br.com.ixdato.devtrack.AppDriver.texts;
import static br.com.ixdato.devtrack.AppDriver.waitFor;
import static br.com.ixdato.devtrack.ShellJobsTest.drawer;
import static br.com.ixdato.devtrack.ShellJobsTest.loggedIn;
import static br.com.ixdato.devtrack.ShellJobsTest.openProject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // JUnit runs this before every test, so each test takes its starting state from
        // AppDriver.fresh() and not from the test before it.
        AppDriver.fresh();
    }

    /** Opens the project at the position and waits until its refresh chain has ended. */
    static DeviceListFragment loaded(MainActivity main, int position) throws Exception {
        DeviceListFragment list = openProject(main, position);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getView().findViewById(R.id.refreshLayout);
        // A non-null last refresh is not enough on its own. The spinner must also have stopped, or
        // later reads could see a refresh still under way.
        waitFor(() -> list.project.getLastRefresh() != null && !refresh.isRefreshing());
        return list;
    }

    /** Taps a toolbar item once the shown fragment has put it in the menu and shows it. */
    static void menu(MainActivity main, int id) throws Exception {
        // The shown fragment adds its items to the toolbar menu, so findItem can return null at
        // first. Both checks are repeated until the item exists and is visible.
        waitFor(() -> main.getToolbar().getMenu().findItem(id) != null && main.getToolbar().getMenu().findItem(id).isVisible());
        main.getToolbar().getMenu().performIdentifierAction(id, 0);
        // This condition holds at once, so the call serves only for the work waitFor does before
        // its first check.
        waitFor(() -> true);
    }

    private static SwitchCompat offlineSwitch(MainActivity main) {
        // The switch sits in the action view of the drawer's offline menu item, not in the drawer
        // menu itself.
        return (SwitchCompat) main.navigationView.getMenu().findItem(R.id.offlineMode).getActionView().findViewById(R.id.offlineSwitch);
    }

    /** Turns offline mode on with project 1 remembered and waits for the download to end. */
    private MainActivity offline() throws Exception {
        MainActivity main = loggedIn();
        loaded(main, 0);
        offlineSwitch(main).setChecked(true);
        // The download counts as done once the portals file exists and the latest dialog is no
        // longer showing.
        waitFor(() -> new File(main.getFilesDir(), "DEVTrackPortals.json").exists() && !ShadowDialog.getLatestDialog().isShowing());
        return main;
    }

    @Test
    public void theDeviceListShowsTheThreeKindsAndPullToRefreshReloadsThem() throws Exception {
        MainActivity main = loggedIn();
        DeviceListFragment list = loaded(main, 0);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getView().findViewById(R.id.refreshLayout);
        // SwipeRefreshLayout keeps its refresh listener in the private field mListener. Reading it
        // lets the test call onRefresh as a pull gesture would, after setRefreshing(true) shows
        // the spinner the same way.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor(() -> !refresh.isRefreshing());

        assertEquals("Demo Warehouse", main.getTitle().toString());
        ((ViewPager) list.getView().findViewById(R.id.view_pager)).setCurrentItem(2);
        waitFor(() -> true);
        List<String> texts = texts(list.getView());
        assertTrue(texts.containsAll(Arrays.asList("SCANNERS", "SC0001", "A4:CF:12:B3:C4:01", "SC0002",
                "TAGS", "STDEV0A1B2C3D", "Forklift 1", "STDEV4E5F6A7B", "BEACONS", "BCDEV1A2B3C4D", "BCDEV5E6F7A8B")));
        assertEquals("ENGINE-TRACK", list.project.getEngines().get(0).getModel());
        assertEquals("1.4.2", list.project.getEngines().get(0).getVersion());
        assertEquals(1, list.project.getPortals().size());
        assertTrue(main.getToolbar().getMenu().findItem(R.id.portalList).isVisible());
        // The item count is taken before the overflow opens and compared after it, so opening the
        // overflow must neither add nor drop menu items.
        int items = main.getToolbar().getMenu().size();
        main.getToolbar().showOverflowMenu();
        waitFor(() -> main.getToolbar().isOverflowMenuShowing());
        assertEquals(items, main.getToolbar().getMenu().size());
    }

    @Test
    public void aProjectWithOnlyBeaconsOpensOnTheBeaconsTab() throws Exception {
        // Position 2 is the third project in the list. The expected toast and the pager on page 2
        // show it holds only beacons.
        DeviceListFragment list = loaded(loggedIn(), 2);
        assertEquals(app.getString(R.string.only_beacons), lastToast());
        assertEquals(2, ((ViewPager) list.getView().findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void anExpiredSessionSendsTheRefreshToTheLogin() throws Exception {
        MainActivity main = loggedIn();
        // Replaces the token the activity reads from its intent. The test expects this value to be
        // refused and the user to be sent to the login screen with the session_expired toast.
        main.getIntent().putExtra(MainActivity.TOKEN_EXTRA, "expired");
        openProject(main, 0);
        follow(main, LoginActivity.class);
        assertEquals(app.getString(R.string.session_expired), lastToast());
    }

    @Test
    public void openingReportsTheFinishedUpdatesAndClearsThem() throws Exception {
        // Finished firmware updates and configurations are saved as device id to long maps before
        // the project opens. Opening it must report them to the server and empty both stores.
        SharedPrefUtils.saveCompletedDfu(app, Collections.singletonMap("STDEV0A1B2C3D", 10L));
        SharedPrefUtils.saveCompletedConfigurations(app, Collections.singletonMap("STDEV4E5F6A7B", 20L));
        openProject(loggedIn(), 0);
        waitFor(() -> SharedPrefUtils.getCompletedDfu(app).isEmpty() && SharedPrefUtils.getCompletedConfigurations(app).isEmpty());
        // The expected maps hold Integer 10 and 20. Map equality compares the values with equals,
        // so this passes only if the server's recorded reports also hold Integer, not the saved
        // Long.
        assertTrue(AppDriver.server().reports("/api/v2/firmwareupdate/successful_dfu/").contains(Collections.singletonMap("STDEV0A1B2C3D", 10)));
        assertTrue(AppDriver.server().reports("/api/v2/configurationupdate/successful_dcu/").contains(Collections.singletonMap("STDEV4E5F6A7B", 20)));
    }

    @Test
    public void exportWritesEachListToACsvAndSharesIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a phone: mounted storage, with the public folders inside it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Pointing the public directories at the external storage root makes Documents resolve
        // inside the mounted storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        MainActivity main = loggedIn();
        loaded(main, 0);
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        // Each row holds the file name suffix, the header word and one data line expected in that
        // CSV. items lists the menu ids in the same order.
        String[][] exports = {{"_scannerList.csv", "Scanner", "SC0001,A4:CF:12:B3:C4:01"},
                {"_smartTagList.csv", "Smart Tag", "STDEV0A1B2C3D,D4:CA:6E:0A:1B:2C"},
                {"_beaconList.csv", "Beacon", "BCDEV1A2B3C4D,C3:A1:1A:2B:3C:4D"}};
        int[] items = {R.id.exportScanners, R.id.exportSmartTags, R.id.exportBeacons};
        for (int i = 0; i < 3; i++) {
            menu(main, items[i]);
            // File name: today's date as yyyyMMdd, then "_Demo Warehouse", then the suffix, inside
            // Documents.
            String name = new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_Demo Warehouse" + exports[i][0];
            List<String> lines = Files.readAllLines(new File(documents, name).toPath());
            // For "Scanner" the expected header is "Scanner ID,Scanner MAC".
            assertEquals(exports[i][1] + " ID," + exports[i][1] + " MAC", lines.get(0));
            assertTrue(lines.contains(exports[i][2]));
            assertEquals(name + " created in folder \"Documents\"", lastToast());
            // getNextStartedActivity removes the intent it returns. Each pass therefore reads the
            // share intent of its own export.
            Intent shared = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, shared.getAction());
            assertEquals("text/csv", shared.getType());
            assertTrue(shared.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://br.com.ixdato/"));
        }
    }

    @Test
    public void offlineModeSavesEveryProjectAndTheNextStartReopensTheRememberedOne() throws Exception {
        offline();
        assertTrue(SharedPrefUtils.getOfflineMode(app));
        // A new MainActivity built from a plain launch intent plays the part of the next start.
        // With offline mode saved, it should open the remembered project straight from the stored
        // data.
        MainActivity next = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        DeviceListFragment list = (DeviceListFragment) shown(next, "deviceListTag");
        assertEquals(4, next.getProjectList().size());
        Project project = list.project;
        assertEquals("Demo Warehouse", project.getName());
        // The three counts are joined into one string, so a single assertion reports all of them
        // when any one differs.
        assertEquals("2 2 2", project.getScanners().size() + " " + project.getSmartTags().size() + " " + project.getBeacons().size());
        assertEquals("ENGINE-TRACK", project.getEngines().get(0).getModel());
        assertEquals("Storage room", project.getPortals().get(0).getExit().getName());
        assertTrue(texts(list.getView()).contains(next.getString(R.string.lbl_offline_mode)));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(next, R.id.portalList);
        assertTrue(texts(shown(next, "portalListTag").getView()).containsAll(Arrays.asList("Entrance hall", "Storage room")));
    }

    @Test
    public void offlineTheLogOffIsRefusedAndTurningItOffLogsOut() throws Exception {
        MainActivity main = offline();
        // While offline, log off must only warn; the token stays saved.
        drawer(main, R.id.logoff);
        assertEquals(app.getString(R.string.offline_warning), lastToast());
        assertNotNull(SharedPrefUtils.getToken(app));
        // Turning the switch off must end the session: back to login, token and project reference
        // cleared, offline flag false.
        offlineSwitch(main).setChecked(false);
        follow(main, LoginActivity.class);
        assertNull(SharedPrefUtils.getToken(app));
        assertEquals("", SharedPrefUtils.getProjectReference(app));
        assertFalse(SharedPrefUtils.getOfflineMode(app));
    }

    @Test
    public void aFailedDownloadTurnsTheSwitchOffAndKeepsTheSession() throws Exception {
        MainActivity main = loggedIn();
        // A directory at the portals file's path makes writing that file fail. mkdirs returns true
        // only if it created the directory, so this also checks that nothing was there before.
        assertTrue(new File(main.getFilesDir(), "DEVTrackPortals.json").mkdirs());
        offlineSwitch(main).setChecked(true);
        waitFor(() -> app.getString(R.string.failed_saving_file).equals(lastToast()));
        assertStillLoggedIn(main);
    }

    @Test
    public void cancellingOrLeavingTheDownloadKeepsTheSession() throws Exception {
        MainActivity main = loggedIn();
        offlineSwitch(main).setChecked(true);
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertStillLoggedIn(main);
        // The cancelled download ends, failed or written, before the next one starts.
        waitFor(() -> app.getString(R.string.no_internet_connection).equals(lastToast())
                || new File(main.getFilesDir(), "DEVTrackPortals.json").exists());
        offlineSwitch(main).setChecked(true);
        // Pausing the activity during the second download must leave the session the same as
        // cancelling does.
        new Instrumentation().callActivityOnPause(main);
        assertStillLoggedIn(main);
    }

    private void assertStillLoggedIn(MainActivity main) throws Exception {
        // Shared by the cancel and failure tests. The switch and the saved flag must both be off,
        // the token must remain, and no activity such as the login screen may have been started.
        waitFor(() -> true);
        assertFalse(offlineSwitch(main).isChecked());
        assertFalse(SharedPrefUtils.getOfflineMode(app));
        assertNotNull(SharedPrefUtils.getToken(app));
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theDrawerNeedsAProjectAndBulkConfigurationNeedsItsDevices() throws Exception {
        MainActivity main = loggedIn();
        drawer(main, R.id.devices);
        // Opening devices from the drawer before any project is chosen is refused with a toast.
        assertEquals(app.getString(R.string.choose_project), lastToast());
        // The project at position 1 is expected to have no engines and, as the bulk config toast
        // shows, not to have the devices bulk configuration needs.
        loaded(main, 1);
        menu(main, R.id.engines);
        assertEquals(app.getString(R.string.no_engines), lastToast());
        drawer(main, R.id.bulkConfig);
        assertEquals("Refresh your project before trying to bulk config devices!", lastToast());
        drawer(main, R.id.projects);
        // Back in the project list, the first project has devices, so bulk configuration now opens
        // its fragment.
        loaded(main, 0);
        drawer(main, R.id.bulkConfig);
        shown(main, "bulkConfigTag");
    }

    @Test
    public void theEngineListShowsEachEngineAndBackReturnsToTheDevices() throws Exception {
        MainActivity main = loggedIn();
        loaded(main, 0);
        menu(main, R.id.engines);
        List<String> texts = texts(shown(main, "engineListTag").getView());
        assertTrue(texts.contains("ENGINE-TRACK"));
        assertTrue(texts.contains(app.getString(R.string.labelVersion) + " 1.4.2"));
        // Only the host is fixed, so the check uses startsWith; the port follows the colon.
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("Host: 127.0.0.1:")));
        // Back must leave the engine list and show the device list fragment again.
        main.onBackPressed();
        shown(main, "deviceListTag");
    }
}
