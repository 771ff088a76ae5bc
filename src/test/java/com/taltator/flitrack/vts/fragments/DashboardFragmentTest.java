/*
 * Runs MainActivity against StandInServer and checks the dashboard: the vehicle counts it loads on
 * open and on refresh, the toasts for a refused request or for no network, which tiles are
 * clickable under given screen rights, and where the tiles lead. setUp starts StandInServer before
 * every test, and each test logs in as demo and waits for the counts before acting, since they
 * arrive asynchronously.
 */
package com.taltator.flitrack.vts.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.taltator.flitrack.vts.StandInServer;
import com.taltator.flitrack.vts.extra.AppConstants;
import com.taltator.flitrack.vts.extra.AppPreferences;
import com.taltator.flitrack.vts.main.MainActivity;
import com.taltator.flitrack.vts.reports.AlertReport;
import com.taltator.mytrack.vts.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = ApplicationProvider.getApplicationContext();
    }

    /** The main screen with its dashboard, once the counts are in. */
    private MainActivity openDashboard() throws Exception {
        // logIn returns the launch intent for a signed-in session; a total of 5 on screen means
        // the first dashboard response has been drawn.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, StandInServer.logIn("demo", "demo123")).setup().get();
        StandInServer.idleUntil(() -> "5".equals(text(main, R.id.txtTotal)));
        return main;
    }

    private static String text(MainActivity main, int id) {
        TextView view = main.findViewById(id);
        // Returns null when the view is not in the current layout, so waits can poll before the
        // dashboard exists.
        return view == null ? null : view.getText().toString();
    }

    /**
     * Depth-first search of a view tree for a TextView whose text equals the given one exactly;
     * returns the first match in child order, or null.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theCountsComeFromTheServerOnOpenAndOnSwipe() throws Exception {
        MainActivity main = openDashboard();
        // The five counts add up to the total of 5: 2 + 1 + 1 + 1 + 0.
        assertEquals("2", text(main, R.id.txtRunning));
        assertEquals("1", text(main, R.id.txtStop));
        assertEquals("1", text(main, R.id.txtIdle));
        assertEquals("1", text(main, R.id.txtInactive));
        assertEquals("0", text(main, R.id.txtNodata));
        assertEquals("3", text(main, R.id.txtDasAlert));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layTotal).getVisibility());

        DashboardFragment dashboard = (DashboardFragment) main.getSupportFragmentManager()
                .findFragmentByTag(AppConstants.screenDashboard);
        int before = StandInServer.calls().size();
        // onRefresh is the swipe handler; the wait needs both a new call and the total tile
        // visible again before the first new call is checked.
        dashboard.onRefresh();
        StandInServer.idleUntil(() -> StandInServer.calls().size() > before
                && main.findViewById(R.id.layTotal).getVisibility() == View.VISIBLE);
        assertEquals("getDashboardData", StandInServer.calls().get(before));
    }

    @Test
    public void aRefusalOrNoNetworkIsShown() throws Exception {
        MainActivity main = openDashboard();
        DashboardFragment dashboard = (DashboardFragment) main.getSupportFragmentManager()
                .findFragmentByTag(AppConstants.screenDashboard);
        // Storing another user id makes the next dashboard request one the server refuses, which
        // shows the server-error toast.
        app.getSharedPreferences("com.taltator.mytrack.vts", Context.MODE_PRIVATE).edit().putString("UserID", "999").commit();
        dashboard.onRefresh();
        StandInServer.idleUntil(() -> main.getString(R.string.oops_something_wrong_server)
                .equals(ShadowToast.getTextOfLatestToast()));

        // With no active network, onRefresh shows the no-internet toast without any looper idle.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        dashboard.onRefresh();
        assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTilesNeedTheirRights() throws Exception {
        MainActivity main = openDashboard();
        assertTrue(main.findViewById(R.id.layRunning).hasOnClickListeners());
        assertTrue(main.findViewById(R.id.imgAlert).hasOnClickListeners());

        // The rights are stored and a new MainActivity is opened without the login intent; with
        // only these two rights, every count tile loses its click listener and the alert icon
        // keeps one.
        AppPreferences.getInstance(app).setScreenRights(new ArrayList<>(Arrays.asList("1258", "1212")));
        MainActivity limited = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int tile : new int[]{R.id.layTotal, R.id.layRunning, R.id.layIdle, R.id.layInactive, R.id.layNoData, R.id.layStop}) {
            assertFalse(limited.findViewById(tile).hasOnClickListeners());
        }
        assertTrue(limited.findViewById(R.id.imgAlert).hasOnClickListeners());

        // Swapping the second right reverses this: the total tile is clickable and the alert icon
        // is not.
        AppPreferences.getInstance(app).setScreenRights(new ArrayList<>(Arrays.asList("1258", "1243")));
        limited = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(limited.findViewById(R.id.layTotal).hasOnClickListeners());
        assertFalse(limited.findViewById(R.id.imgAlert).hasOnClickListeners());
    }

    @Test
    public void aTileWithVehiclesOpensTheirListAndAnEmptyOneSaysSo() throws Exception {
        MainActivity main = openDashboard();
        // The no-data count is 0, so its tile shows a no-data message instead of opening the
        // vehicle list.
        main.findViewById(R.id.layNoData).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(findText(main.getWindow().getDecorView(), main.getString(R.string.nodata_available)));
        assertNull(main.getSupportFragmentManager().findFragmentByTag(AppConstants.screenVehicleStatus));

        // Running has vehicles, so its tile opens VehicleStatusFragment with status RUNNING and
        // the dashboard flag, pushed onto the back stack.
        main.findViewById(R.id.layRunning).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment list = main.getSupportFragmentManager().findFragmentByTag(AppConstants.screenVehicleStatus);
        assertTrue(list instanceof VehicleStatusFragment);
        assertEquals("RUNNING", list.getArguments().getString("status"));
        assertTrue(list.getArguments().getBoolean(AppConstants.FROM_DASHBOARD));
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void theAlertTileOpensTheAlertReportWhenOnline() throws Exception {
        MainActivity main = openDashboard();
        main.findViewById(R.id.imgAlert).performClick();
        assertEquals(AlertReport.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.findViewById(R.id.imgAlert).performClick();
        // getNextStartedActivity removes the intent it returns, so null here shows that the
        // offline tap started nothing new.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }
}
