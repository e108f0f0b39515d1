package br.com.ixdato.devtrack;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.server.TrackingServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user would: the stand-in server, started activities, waits, screen texts. */
public final class AppDriver {

    public static final String USER = "tester";
    public static final String PASSWORD = "tracker123";
    private static TrackingServer server;
    private static final Map<String, Service> services = new HashMap<>();
    /** Intents started for services not run with realService, oldest first. */
    public static final List<Intent> started = new ArrayList<>();

    private AppDriver() {
    }

    /** The stand-in tracking server, started once; the app's settings point at it. */
    public static synchronized TrackingServer server() throws Exception {
        if (server == null) {
            server = new TrackingServer(0);
            server.start();
            System.setProperty("devtrack.server", server.baseUrl());
            System.setProperty("devtrack.portal", server.baseUrl());
            System.setProperty("devtrack.s3", server.baseUrl());
        }
        return server;
    }

    /**
     * Each test starts from the data file's server state, with no broadcast receivers or started
     * intents left from an earlier test (LocalBroadcastManager outlives the test's application).
     */
    public static TrackingServer fresh() throws Exception {
        server().reset();
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        started.clear();
        return server;
    }

    /**
     * Runs the service as Android would for this app: binds hand out its binder, and the intents
     * the app starts it with reach its onStartCommand (in step).
     */
    public static <T extends Service> T realService(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<T> controller = Robolectric.buildService(type).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), controller.get().onBind(new Intent(app, type)));
        services.put(type.getName(), controller.get());
        return controller.get();
    }

    /**
     * Runs the due main-looper tasks one by one, started intents delivered before each, so a
     * service has its intent before the bind connection posted later runs, as on Android.
     */
    public static void step() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (deliver(); !main.isIdle(); deliver()) {
            main.runOneTask();
        }
    }

    private static void deliver() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service service = services.get(intent.getComponent().getClassName());
            if (service != null && service.getApplication() == app) {
                service.onStartCommand(intent, 0, 1);
            } else {
                started.add(intent);
            }
        }
    }

    public static int freePort() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** Debian's mosquitto on 127.0.0.1 at the port, running once this returns. */
    public static Process broker(int port) throws Exception {
        File conf = File.createTempFile("mosquitto", ".conf");
        conf.deleteOnExit();
        Files.write(conf.toPath(), ("listener " + port + " 127.0.0.1\nallow_anonymous true\nsys_interval 1\n").getBytes());
        Process broker = new ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return broker;
    }

    /** Steps the main looper until the condition holds, while OkHttp and services work. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        for (step(); !Boolean.TRUE.equals(condition.call()); step()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Opens the activity that the given one started, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!next[0].getComponent().getClassName().equals(expected.getName())) {
            fail("started " + next[0].getComponent().getClassName());
        }
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }

    /** The fragment shown under the tag, once it is there and has its view. */
    public static Fragment shown(AppCompatActivity activity, String tag) throws Exception {
        waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(fragment);
        return fragment;
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts a person sees on the view tree, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
