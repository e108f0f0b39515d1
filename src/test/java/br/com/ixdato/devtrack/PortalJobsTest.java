/*
 * Tests the portal calibration screens of project 1, "Demo Warehouse". Each test starts from
 * AppDriver.fresh and a logged-in MainActivity. portals() opens the portal list after granting the
 * storage permission, and calibrate() builds on it to record one entering calibration. Tests then
 * check the calibration file in the app's files directory, the new-calibration flag in
 * SharedPrefUtils, the count and colour in the list, and the toolbar's send item. Upload failures
 * come from pointing the "devtrack.s3" system property at an unreachable address, and a finally
 * block always puts it back to the server's URL.
 */
package br.com.ixdato.devtrack;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import br.com.ixdato.devtrack.activities.MainActivity;
import br.com.ixdato.devtrack.utils.SharedPrefUtils;

import static br.com.ixdato.devtrack.AppDriver.lastToast;
import static br.com.ixdato.devtrack.AppDriver.shown;
import static br.com.ixdato.devtrack.AppDriver.texts;
import static br.com.ixdato.devtrack.AppDriver.waitFor;
import static br.com.ixdato.devtrack.DeviceJobsTest.loaded;
import static br.com.ixdato.devtrack.DeviceJobsTest.menu;
import static br.com.ixdato.devtrack.ShellJobsTest.loggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PortalJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private File saved;

    @Before
    public void setUp() throws Exception {
        AppDriver.fresh();
        main = loggedIn();
        // The file is named after the project with "_calibrations.json" appended. Tests read it to
        // check what was written, or block its path so that writing fails.
        saved = new File(main.getFilesDir(), "Demo Warehouse_calibrations.json");
    }

    /** Project 1's portal list, opened from the device list's toolbar with the storage permission. */
    private View portals() throws Exception {
        loaded(main, 0);
        // The permission must be granted before the menu action. Without it the app only asks for
        // the permission and shows no list, as the first test checks.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(main, R.id.portalList);
        return shown(main, "portalListTag").getView();
    }

    /** Calibrates the first portal entering: direction, distance and duration pages, then start and finish. */
    private View calibrate() throws Exception {
        ListView list = (ListView) portals().findViewById(R.id.portalList);
        shadowOf(list).performItemClick(0);
        View pages = shown(main, "portalCalibrationTag").getView();
        // The two Next taps must come before the calibration button exists, which is why this
        // waits for that view to appear.
        pages.findViewById(R.id.entering).performClick();
        pages.findViewById(R.id.nextButton).performClick();
        pages.findViewById(R.id.nextButton).performClick();
        waitFor(() -> pages.findViewById(R.id.calibrationButton) != null);
        TextView timer = (TextView) pages.findViewById(R.id.calibrationButton);
        // The first click starts timing and relabels the button "finish". The second click ends
        // the calibration, and the fragment then removes itself.
        timer.performClick();
        assertEquals(app.getString(R.string.finish), timer.getText().toString());
        timer.performClick();
        // Returns only once the calibration fragment is gone, so the view taken next is the portal
        // list shown again.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("portalCalibrationTag") == null);
        return shown(main, "portalListTag").getView();
    }

    private int labelColour(View list) {
        // findViewById returns the first match, so this is the first portal row's label. The tests
        // expect red when it has no calibrations and green after one.
        return ((TextView) list.findViewById(R.id.calibrationLabel)).getCurrentTextColor();
    }

    @Test
    public void thePortalListShowsEachPortalWithItsCalibrations() throws Exception {
        loaded(main, 0);
        menu(main, R.id.portalList);
        // With no permission granted, the first attempt only requests WRITE_EXTERNAL_STORAGE and
        // adds no portal list fragment.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("portalListTag"));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(main, R.id.portalList);
        View list = shown(main, "portalListTag").getView();
        assertTrue(texts(list).containsAll(Arrays.asList("Demo Warehouse", "1", "Entrance hall", "Storage room", "0 times")));
        assertEquals(ContextCompat.getColor(app, R.color.redBackground), labelColour(list));
    }

    @Test
    public void aCalibrationIsAppendedToTheProjectsFileAndCounted() throws Exception {
        View list = calibrate();
        assertEquals(app.getString(R.string.calibration_successful), lastToast());
        // The file holds a JSON array. Its first element is the calibration just made, for project
        // 1 and portal 1.
        JSONObject calibration = new JSONArray(new String(Files.readAllBytes(saved.toPath()), "UTF-8")).getJSONObject(0);
        assertEquals(1, calibration.getLong("projectId"));
        assertEquals(1, calibration.getLong("portalId"));
        assertTrue(calibration.getBoolean("entering"));
        assertTrue(calibration.getLong("startTimestamp") <= calibration.getLong("endTimestamp"));
        assertTrue(texts(list).contains("1 time"));
        assertEquals(ContextCompat.getColor(app, R.color.colorGreen), labelColour(list));
        // The flag is keyed by project name. While it is true, the toolbar's sendCalibrations item
        // is expected to be visible.
        assertEquals(Boolean.TRUE, SharedPrefUtils.getNewPortalCalibrations(app).get("Demo Warehouse"));
        waitFor(() -> main.getToolbar().getMenu().findItem(R.id.sendCalibrations) != null);
        assertTrue(main.getToolbar().getMenu().findItem(R.id.sendCalibrations).isVisible());

        // Going back to the device list and reopening the portal list rebuilds it, and the count
        // of 1 still shows.
        main.onBackPressed();
        shown(main, "deviceListTag");
        menu(main, R.id.portalList);
        assertTrue(texts(shown(main, "portalListTag").getView()).contains("1 time"));
    }

    @Test
    public void aCalibrationThatCannotBeSavedIsNeitherFlaggedNorCounted() throws Exception {
        // A directory created at the file's own path makes writing the file fail. The test expects
        // no flag and a count still at "0 times".
        assertTrue(saved.mkdirs());
        View list = calibrate();
        assertEquals(app.getString(R.string.failed_to_save_calibration), lastToast());
        assertTrue(SharedPrefUtils.getNewPortalCalibrations(app).isEmpty());
        assertTrue(texts(list).contains("0 times"));
    }

    @Test
    public void sendingTheCalibrationsUploadsTheFileAndZeroesTheCounts() throws Exception {
        View list = calibrate();
        // The bytes are read before sending, because a successful upload deletes the file.
        byte[] content = Files.readAllBytes(saved.toPath());
        menu(main, R.id.sendCalibrations);
        waitFor(() -> app.getString(R.string.calibrations_upload_successful).equals(lastToast()));
        Map<String, byte[]> objects = AppDriver.server().objects();
        // The uploaded object's key starts with the calibration files path and ends with "_Demo
        // Warehouse.json", and its bytes must equal the file's.
        assertTrue(objects.keySet().stream().anyMatch(key -> key.startsWith("/dev-app-portal-calibration-files/")
                && key.endsWith("_Demo Warehouse.json") && Arrays.equals(content, objects.get(key))));
        assertFalse(saved.exists());
        assertTrue(SharedPrefUtils.getNewPortalCalibrations(app).isEmpty());
        assertTrue(texts(list).contains("0 times"));
        assertFalse(main.getToolbar().getMenu().findItem(R.id.sendCalibrations).isVisible());
    }

    @Test
    public void leavingThePortalListWhileSendingLetsTheUploadEndQuietly() throws Exception {
        calibrate();
        // A failing, then a completing upload, each ending after Back has left the list.
        try {
            // The first URL is port 1 on loopback, so that upload fails and the calibrations stay.
            // The second URL is the server's, so that upload completes and deletes the file.
            for (String s3 : new String[]{"http://127.0.0.1:1/", AppDriver.server().baseUrl()}) {
                System.setProperty("devtrack.s3", s3);
                // The send item lives on the portal list, so each round waits for it to be visible
                // again before sending.
                waitFor(() -> main.getToolbar().getMenu().findItem(R.id.sendCalibrations).isVisible());
                main.getToolbar().getMenu().performIdentifierAction(R.id.sendCalibrations, 0);
                // The progress dialog is kept before Back is pressed, so its closing shows that
                // the upload ended after the list had gone.
                ProgressDialog sending = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
                main.onBackPressed();
                main.getSupportFragmentManager().executePendingTransactions();
                waitFor(() -> !sending.isShowing());
                // The portal list is reopened so that the next round, or the final check, has the
                // list again.
                menu(main, R.id.portalList);
            }
        } finally {
            // Restored in finally, so a failed assertion does not leave later tests uploading to
            // the unreachable address.
            System.setProperty("devtrack.s3", AppDriver.server().baseUrl());
        }
        // The second, completing upload still deletes the file, even though the list had been left
        // while it ran.
        assertFalse(saved.exists());
    }

    @Test
    public void aFailedUploadShowsItsAlertAndKeepsTheCalibrations() throws Exception {
        calibrate();
        System.setProperty("devtrack.s3", "http://127.0.0.1:1/");
        try {
            menu(main, R.id.sendCalibrations);
            // The progress dialog is the latest dialog until an alert takes its place, so this
            // waits for that alert.
            waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        } finally {
            System.setProperty("devtrack.s3", AppDriver.server().baseUrl());
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_connectivity_calibrations), shadowOf(alert).getMessage().toString());
        assertEquals(app.getString(R.string.failed_calibrations_title), shadowOf(alert).getTitle().toString());
        // After a failed upload both the file and the project's flag remain, so the calibrations
        // can be sent again.
        assertTrue(saved.exists());
        assertEquals(Boolean.TRUE, SharedPrefUtils.getNewPortalCalibrations(app).get("Demo Warehouse"));
    }
}
