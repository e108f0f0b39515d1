/*
 * End-to-end Robolectric tests of the app shell: splash, version screen, login, session expiry,
 * project choice, drawer navigation and log-off. Each test starts from AppDriver.fresh(). It then
 * drives real activities by clicks and intents, and follows each started activity with
 * AppDriver.follow. Preferences written through SharedPrefUtils decide the path taken at start-up,
 * so tests seed the token and previous version before building SplashActivity or MainActivity. The
 * static helpers loggedIn, openProject and drawer are also used by SmartTagJobsTest to reach the
 * device screens.
 */
package br.com.ixdato.devtrack;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.ixdato.devtrack.activities.LoginActivity;
import br.com.ixdato.devtrack.activities.MainActivity;
import br.com.ixdato.devtrack.activities.SplashActivity;
import br.com.ixdato.devtrack.activities.VersionActivity;
import br.com.ixdato.devtrack.fragments.DeviceListFragment;
import br.com.ixdato.devtrack.services.MqttService;
import br.com.ixdato.devtrack.utils.SharedPrefUtils;

import static br.com.ixdato.devtrack.AppDriver.follow;
import static br.com.ixdato.devtrack.AppDriver.lastToast;
import static br.com.ixdato.devtrack.AppDriver.shown;
import static br.com.ixdato.devtrack.AppDriver.texts;
import static br.com.ixdato.devtrack.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so tokens, preferences and server settings from one test do not
        // carry into the next.
        AppDriver.fresh();
    }

    /** Logged in as the stand-in's user, with the version screen already seen. */
    static MainActivity loggedIn() throws Exception {
        // Starts the real MqttService so MainActivity can bind to it.
        AppDriver.realService(MqttService.class);
        // The token must come from the server so that MainActivity's session check accepts it;
        // "expired" in anExpiredSessionSendsTheProjectListToTheLogin shows what an unknown token
        // does.
        String token = AppDriver.server().issueToken();
        SharedPrefUtils.saveToken(RuntimeEnvironment.getApplication(), token);
        SharedPrefUtils.saveUsername(RuntimeEnvironment.getApplication(), AppDriver.USER);
        // Saving "1.4.1" as the previous version keeps the start-up path from showing
        // VersionActivity again.
        SharedPrefUtils.savePreviousVersion(RuntimeEnvironment.getApplication(), "1.4.1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tokenExtra", token);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Opens the project at the position from the project list; returns its device list. */
    static DeviceListFragment openProject(MainActivity main, int position) throws Exception {
        ListView list = (ListView) shown(main, "projectListTag").getView().findViewById(R.id.projectList);
        // Clicking before the adapter holds more than position rows would click a row that does
        // not exist, so this waits for the project list to load.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        shadowOf(list).performItemClick(position);
        // shown returns only once the device list fragment is on screen, so callers can use its
        // view at once.
        return (DeviceListFragment) shown(main, "deviceListTag");
    }

    static void drawer(MainActivity main, int item) {
        MenuItem menuItem = main.navigationView.getMenu().findItem(item);
        // Calls the listener directly instead of tapping the drawer, then idles the main looper so
        // any fragment transaction or started activity it queued has run before the caller checks.
        main.onNavigationItemSelected(menuItem);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartShowsTheVersionThenTheLogin() throws Exception {
        // No previous version is saved after fresh(), so the splash is expected to go to
        // VersionActivity rather than to the login.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        VersionActivity version = follow(splash, VersionActivity.class);
        assertTrue(texts(version.getWindow().getDecorView()).contains("Version 1.4.1"));
        version.findViewById(R.id.continueButton).performClick();
        follow(version, LoginActivity.class);
        // Pressing continue stores the shown version, and that is what lets later starts skip this
        // screen.
        assertEquals("1.4.1", SharedPrefUtils.getPreviousVersion(version));
    }

    @Test
    public void aStoredTokenIsRefreshedAtStartAndAnUnknownOneSendsToTheLogin() throws Exception {
        String token = AppDriver.server().issueToken();
        SharedPrefUtils.saveToken(RuntimeEnvironment.getApplication(), token);
        SharedPrefUtils.savePreviousVersion(RuntimeEnvironment.getApplication(), "1.4.1");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity main = follow(splash, MainActivity.class);
        // The splash exchanges the stored token for a new one, so the saved token must differ from
        // the issued one and equal the extra passed to MainActivity.
        assertNotEquals(token, SharedPrefUtils.getToken(splash));
        assertEquals(SharedPrefUtils.getToken(splash), main.getIntent().getStringExtra("tokenExtra"));

        // With tokenless set, the server's answer has no token, and the splash must fall back to
        // the login screen.
        AppDriver.server().setTokenless(true);
        follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), LoginActivity.class);

        // A token the server never issued must also lead to the login.
        SharedPrefUtils.saveToken(RuntimeEnvironment.getApplication(), "unknown");
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        follow(splash, LoginActivity.class);
    }

    @Test
    public void anExpiredSessionSendsTheProjectListToTheLogin() throws Exception {
        // "expired" was never issued by the server, so MainActivity's first request fails and it
        // must send the user to the login with the session_expired toast.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tokenExtra", "expired");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        follow(main, LoginActivity.class);
        assertEquals(main.getString(R.string.session_expired), lastToast());
    }

    @Test
    public void loginOpensTheDrawerWithTheUserAndRefusesAWrongPassword() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.username)).setText(AppDriver.USER);
        ((TextView) login.findViewById(R.id.password)).setText("wrong");
        login.findViewById(R.id.login).performClick();
        // The login request finishes off the main thread, so the toast has to be waited for before
        // it is compared.
        waitFor(() -> lastToast() != null);
        // The toast text is the username_password string followed directly by error_retry, with no
        // separator.
        assertEquals(login.getString(R.string.username_password) + login.getString(R.string.error_retry), lastToast());

        ((TextView) login.findViewById(R.id.password)).setText(AppDriver.PASSWORD);
        AppDriver.server().setTokenless(true);
        login.findViewById(R.id.login).performClick();
        // A reply without a token makes the JSON parse fail, and the login form must stay visible
        // so the user can try again.
        waitFor(() -> login.getString(R.string.failed_parsing_json).concat(login.getString(R.string.error_retry)).equals(lastToast()));
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginLayout).getVisibility());

        AppDriver.server().setTokenless(false);
        login.findViewById(R.id.login).performClick();
        // With tokens back on, the right credentials open MainActivity, whose drawer header shows
        // the user name saved at login.
        MainActivity main = follow(login, MainActivity.class);
        TextView user = (TextView) main.navigationView.getHeaderView(0).findViewById(R.id.username);
        assertEquals(AppDriver.USER, user.getText().toString());
    }

    @Test
    public void aChosenProjectOpensItsDevicesAndTheDrawerRemembersIt() throws Exception {
        MainActivity main = loggedIn();
        openProject(main, 0);
        // Position 0 of the project list is expected to be "Demo Warehouse", and choosing it also
        // writes its name into the drawer header.
        assertEquals("Demo Warehouse", main.getSelectedProject().getName());
        TextView header = (TextView) main.navigationView.getHeaderView(0).findViewById(R.id.project);
        assertEquals("Demo Warehouse", header.getText().toString());

        drawer(main, R.id.projects);
        shown(main, "projectListTag");
        drawer(main, R.id.devices);
        shown(main, "deviceListTag");
        // Choosing a project saves its URL as the project reference in the preferences.
        assertEquals(main.getSelectedProject().getUrl(), SharedPrefUtils.getProjectReference(main));
    }

    @Test
    public void settingsShowTheVersion() throws Exception {
        MainActivity main = loggedIn();
        drawer(main, R.id.settings);
        // The settings fragment shows the same "Version 1.4.1" text as the version screen.
        assertTrue(texts(shown(main, "settingsTag").getView()).contains("Version 1.4.1"));
    }

    @Test
    public void logOffReturnsToTheLogin() throws Exception {
        MainActivity main = loggedIn();
        drawer(main, R.id.logoff);
        follow(main, LoginActivity.class);
        // Log-off removes the saved token, so a later start cannot skip the login.
        assertNull(SharedPrefUtils.getToken(main));
    }
}
