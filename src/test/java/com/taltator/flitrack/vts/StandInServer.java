package com.taltator.flitrack.vts;

import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import app.remote.api.AppState;
import app.res.ServerConfig;

import com.taltator.flitrack.vts.extra.AppPreferences;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.TrackingServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the tracking server stand-in once for the test run and points the app at it.
 */
public final class StandInServer {
    private static String baseUrl;

    private StandInServer() {
    }

    /** The stand-in's base url; the app's fallback list and saved base url point at it. */
    public static synchronized String start() throws Exception {
        if (baseUrl == null) {
            File dir = new File("").getAbsoluteFile();
            while (!new File(dir, "stubs/server/data.json").exists()) {
                dir = dir.getParentFile();
            }
            baseUrl = new TrackingServer(new File(dir, "stubs/server/data.json").toPath()).start(0);
        }
        ServerConfig.serverUrls = new String[]{baseUrl};
        AppState.apiClient = null;
        Field instance = AppPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppPreferences.getInstance(ApplicationProvider.getApplicationContext()).setBaseUrl(baseUrl);
        return baseUrl;
    }

    /** Runs the main looper until the condition holds, as the server's replies come in. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }
}
