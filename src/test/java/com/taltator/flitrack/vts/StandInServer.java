package com.taltator.flitrack.vts;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import app.remote.api.AppState;
import app.res.ServerConfig;

import com.google.gson.JsonObject;
import com.taltator.flitrack.vts.extra.AppPreferences;
import com.taltator.flitrack.vts.main.LoginActivity;
import com.taltator.mytrack.vts.R;

import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.TrackingServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the tracking server stand-in once for the test run and points the app at it.
 */
public final class StandInServer {
    private static TrackingServer server;
    private static String baseUrl;

    private StandInServer() {
    }

    /** The stand-in's base url; the app's fallback list and saved base url point at it. */
    public static synchronized String start() throws Exception {
        // The server starts only once per run. Later calls reuse its url and only reset the app's
        // state, since each Robolectric test gets a new application.
        if (baseUrl == null) {
            File dir = new File("").getAbsoluteFile();
            // This walks up from the working directory, so the same data file is found whether the
            // run starts in this module or above it.
            while (!new File(dir, "stubs/server/data.json").exists()) {
                dir = dir.getParentFile();
            }
            server = new TrackingServer(new File(dir, "stubs/server/data.json").toPath());
            // Port 0 lets the system pick a free port; the url returned carries it.
            baseUrl = server.start(0);
        }
        ServerConfig.serverUrls = new String[]{baseUrl};
        AppState.apiService = null;
        // AppPreferences keeps a static instance. Clearing it makes getInstance build one again on
        // the current application context.
        Field instance = AppPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppPreferences.getInstance(ApplicationProvider.getApplicationContext()).setBaseUrl(baseUrl);
        // a fresh snackbar manager, as in a new process: the one an earlier test left holding its
        // snackbar (the looper that would dismiss it is reset) keeps every later snackbar waiting
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        return baseUrl;
    }

    /** The methods the stand-in was asked for so far. */
    public static List<String> calls() {
        // start() must have run first; before that, server is null.
        return server.calls();
    }

    /** The fields of the last request for the method. */
    public static Map<String, String> lastRequest(String method) {
        return server.lastRequest(method);
    }

    /** The device as the stand-in holds it now. */
    public static JsonObject device(String gpsDeviceId) {
        return server.device(gpsDeviceId);
    }

    /** Logs in through the login screen and gives the intent that opens the main screen. */
    public static Intent logIn(String userName, String password) throws Exception {
        // Each call builds a fresh login screen, with no intent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edUserName)).setText(userName);
        ((EditText) login.findViewById(R.id.edPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds, as the server's replies come in. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // idleUntil gives up after 10 s of wall-clock time with an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // a frame's worth of the main looper's time, so views are laid out as replies come in
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean()) {
                return;
            }
            // idleFor advances only the looper's clock. The real sleep gives the server's replies,
            // which come in real time, a chance to arrive.
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }
}
