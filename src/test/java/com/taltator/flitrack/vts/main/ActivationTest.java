/*
 * Checks the Activation start screen. When the saved base URL cannot be reached, the screen finds
 * the server through the ServerConfig fallback list, stores it with the activation key and opens
 * login. When no fallback exists, it shows the server error and leaves the activate button to
 * check the entered name. StandInServer.start() gives the base URL the fallback is expected to end
 * up on.
 */
package com.taltator.flitrack.vts.main;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import app.res.ServerConfig;

import com.taltator.flitrack.vts.StandInServer;
import com.taltator.flitrack.vts.extra.AppPreferences;
import com.taltator.mytrack.vts.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /** A loopback port that nothing listens on: the saved server cannot be reached. */
    private static final String CLOSED = "http://127.0.0.1:1/";
    /**
     * Base URL of StandInServer; the first test expects the fallback to save exactly this value.
     */
    private String standIn;
    private AppPreferences preferences;

    @Before
    public void setUp() throws Exception {
        standIn = StandInServer.start();
        preferences = AppPreferences.getInstance(ApplicationProvider.getApplicationContext());
    }

    @Test
    public void theStartChecksTheServerThroughTheFallbackAndOpensLogin() throws Exception {
        preferences.setBaseUrl(CLOSED);
        ActivityController<Activation> controller = Robolectric.buildActivity(Activation.class).setup();

        // The check runs in the background, so the test waits until some activity has been
        // started.
        StandInServer.idleUntil(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
        // A successful fallback stores an activation key and replaces the unreachable base URL
        // with the one that answered.
        assertTrue(preferences.hasActivationKey());
        assertEquals(standIn, preferences.getBaseUrl());
    }

    @Test
    public void theActivateButtonRefusesAnEmptyNameAndOneTheServerRejects() throws Exception {
        preferences.setBaseUrl(CLOSED);
        // With an empty fallback list the start check can only fail, so the screen stays on its
        // form and shows the server error toast.
        ServerConfig.serverUrls = new String[0];
        Activation activation = Robolectric.buildActivity(Activation.class).setup().get();
        StandInServer.idleUntil(() -> activation.getString(R.string.oops_something_wrong_server)
                .equals(ShadowToast.getTextOfLatestToast()));

        EditText key = activation.findViewById(R.id.edActivationKey);
        Button activate = activation.findViewById(R.id.btnActive);
        // A name of only spaces counts as empty and is refused before any request is sent.
        key.setText("  ");
        activate.performClick();
        assertEquals(activation.getString(R.string.please_enter_server_name), ShadowToast.getTextOfLatestToast());

        // Pointing at the reachable server, so the name is rejected by the server's reply rather
        // than by a connection failure.
        preferences.setBaseUrl(standIn);
        key.setText("nosuchserver");
        activate.performClick();
        StandInServer.idleUntil(() -> activation.getString(R.string.invalid_server_name)
                .equals(ShadowToast.getTextOfLatestToast()));
        // A rejected name stores no key and opens no screen.
        assertFalse(preferences.hasActivationKey());
        assertEquals(null, shadowOf(activation).getNextStartedActivity());
    }
}
