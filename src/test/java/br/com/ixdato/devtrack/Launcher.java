package br.com.ixdato.devtrack;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.ixdato.devtrack.activities.LoginActivity;
import br.com.ixdato.devtrack.activities.MainActivity;
import br.com.ixdato.devtrack.activities.SplashActivity;
import br.com.ixdato.devtrack.activities.VersionActivity;
import br.com.ixdato.devtrack.services.MqttService;

/**
 * Starts the app as Android's launcher does, against the stand-in server: `mvn test -Dtest=Launcher`.
 * Kept out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in tracking server: " + AppDriver.server().baseUrl());
        AppDriver.realService(MqttService.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        VersionActivity version = AppDriver.follow(splash, VersionActivity.class);
        print("Version screen", version.getWindow().getDecorView());
        version.findViewById(R.id.continueButton).performClick();

        LoginActivity login = AppDriver.follow(version, LoginActivity.class);
        ((TextView) login.findViewById(R.id.username)).setText(AppDriver.USER);
        ((TextView) login.findViewById(R.id.password)).setText(AppDriver.PASSWORD);
        login.findViewById(R.id.login).performClick();

        MainActivity main = AppDriver.follow(login, MainActivity.class);
        ListView list = (ListView) AppDriver.shown(main, "projectListTag").getView().findViewById(R.id.projectList);
        AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        print(main.getTitle().toString(), main.getWindow().getDecorView());
    }

    private static void print(String screen, android.view.View view) {
        System.out.println("== " + screen + " ==");
        for (String text : AppDriver.texts(view)) {
            System.out.println("  " + text);
        }
    }
}
