/*
 * Runs the whole app once under Robolectric and prints what each screen shows, for a person to
 * read rather than to assert on. It starts a broker on a free port, gives that port to the
 * server's projects and brings one ScannerDevice online there. It then walks the splash, version,
 * login and main screens in order. Finally it opens the first project and advances the main
 * looper's clock until a scanner row reads "online".
 */
package br.com.ixdato.devtrack;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import br.com.ixdato.devtrack.activities.LoginActivity;
import br.com.ixdato.devtrack.activities.MainActivity;
import br.com.ixdato.devtrack.activities.SplashActivity;
import br.com.ixdato.devtrack.activities.VersionActivity;
import br.com.ixdato.devtrack.services.MqttService;
import stubs.scanner.ScannerDevice;

/**
 * Starts the app as Android's launcher does, against the stand-in server, a mosquitto broker and a
 * scanner stand-in: `mvn test -Dtest=Launcher`.
 * Kept out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in tracking server: " + AppDriver.server().baseUrl());
        // The broker gets a fresh free port, and the server is told it before login, so the
        // projects it returns point the app at this broker.
        int port = AppDriver.freePort();
        Process broker = AppDriver.broker(port);
        AppDriver.server().setMqttPort(port);
        ScannerDevice scanner = new ScannerDevice("a4cf12b3c401");
        // The scanner joins the broker before the app logs in, so its status is already there when
        // the project opens.
        scanner.online("127.0.0.1", port);
        System.out.println("MQTT broker: 127.0.0.1:" + port + ", scanner stand-in " + scanner.url());
        // Done before any activity is built, so the screens that start later get MqttService
        // through AppDriver.realService.
        AppDriver.realService(MqttService.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // AppDriver.follow takes the activity that the splash started and returns it as a
        // VersionActivity.
        VersionActivity version = AppDriver.follow(splash, VersionActivity.class);
        print("Version screen", version.getWindow().getDecorView());
        version.findViewById(R.id.continueButton).performClick();

        LoginActivity login = AppDriver.follow(version, LoginActivity.class);
        ((TextView) login.findViewById(R.id.username)).setText(AppDriver.USER);
        ((TextView) login.findViewById(R.id.password)).setText(AppDriver.PASSWORD);
        login.findViewById(R.id.login).performClick();

        MainActivity main = AppDriver.follow(login, MainActivity.class);
        ListView list = (ListView) AppDriver.shown(main, "projectListTag").getView().findViewById(R.id.projectList);
        // The project list is filled after the view exists, so this waits for an adapter with at
        // least one row before printing.
        AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        print(main.getTitle().toString(), main.getWindow().getDecorView());

        ShellJobsTest.openProject(main, 0);
        // The service tells the statuses every 10 s: the looper's clock runs a second a step.
        AppDriver.waitFor(() -> {
            // Each poll moves the main looper's clock by one second, so the 10 s status timer
            // fires after about ten polls.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return AppDriver.texts(main.getWindow().getDecorView()).contains("online");
        });
        print(main.getTitle().toString(), main.getWindow().getDecorView());
        // The scanner and the broker process are ended last, after the final screen has been
        // printed.
        scanner.stop();
        broker.destroy();
    }

    /**
     * Prints a "== name ==" header, then each text found under the view on its own line, indented
     * by two spaces.
     */
    private static void print(String screen, android.view.View view) {
        System.out.println("== " + screen + " ==");
        for (String text : AppDriver.texts(view)) {
            System.out.println("  " + text);
        }
    }
}
