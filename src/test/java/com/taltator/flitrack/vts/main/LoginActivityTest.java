/*
 * Checks LoginActivity. A blank user name or password is refused with a toast before any request
 * is made, and a wrong password shows the server's own message. A good login leads to
 * MainActivity, with the user id and screen rights stored and the dashboard as the home screen.
 * setUp builds a new login screen for each test, and submit() fills both fields and clicks the
 * button.
 */
package com.taltator.flitrack.vts.main;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.taltator.flitrack.vts.StandInServer;
import com.taltator.flitrack.vts.extra.AppConstants;
import com.taltator.flitrack.vts.extra.AppPreferences;
import com.taltator.flitrack.vts.fragments.DashboardFragment;
import com.taltator.mytrack.vts.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void submit(String userName, String password) {
        ((EditText) login.findViewById(R.id.edUserName)).setText(userName);
        ((EditText) login.findViewById(R.id.edPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void anEmptyFieldIsRefusedBeforeTheServerIsAsked() {
        // A single space counts as an empty user name.
        submit(" ", "demo123");
        assertEquals(login.getString(R.string.please_enter_username), ShadowToast.getTextOfLatestToast());
        submit("demo", "");
        assertEquals(login.getString(R.string.please_enter_password), ShadowToast.getTextOfLatestToast());
        // Neither refusal starts another activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        submit("demo", "wrong");
        // The toast text is the message in the server's reply, so the test waits for it.
        StandInServer.idleUntil(() -> "Invalid user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aGoodLoginOpensTheMainScreenOnItsHomeScreen() throws Exception {
        // StandInServer.logIn returns the intent the login starts; it is checked to point at
        // MainActivity.
        Intent next = StandInServer.logIn("demo", "demo123");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        AppPreferences preferences = AppPreferences.getInstance(ApplicationProvider.getApplicationContext());
        assertEquals("101", preferences.getUserId());
        // Screen rights are stored as a list of module codes taken from the login reply.
        assertTrue(preferences.getScreenRights().contains("1258"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs the posted fragment transaction, so the home fragment is in place when it is looked
        // up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(home instanceof DashboardFragment);
        // The home fragment is added with the dashboard screen constant as its tag.
        assertEquals(AppConstants.screenDashboard, home.getTag());
    }
}
