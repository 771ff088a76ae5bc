/*
 * Exercises MainActivity with StandInServer answering its requests. The tests cover the drawer's
 * items for each package name and set of module rights, opening the drawer, navigating to screens
 * and activities, logout and password change, launches from a notification or an expiry, geofence
 * caching, the in-app update and review prompts, the parking service and the back button. Two
 * Robolectric shadows replace the Play Core factories, so the test controls the update manager and
 * counts review requests; setUp resets their static state. open() builds an activity and runs the
 * main looper until idle; logInAndOpen logs in as demo first; drawer() reads the drawer labels;
 * goOffline removes the active network. tearDown resets any RxJava hooks a test installed.
 */
package com.taltator.flitrack.vts.main;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.taltator.flitrack.vts.StandInServer;
import com.taltator.flitrack.vts.adapters.DrawerAdapter;
import com.taltator.flitrack.vts.extra.AppConstants;
import com.taltator.flitrack.vts.extra.AppPreferences;
import com.taltator.flitrack.vts.main.parkingmode.ParkingService;
import com.taltator.flitrack.vts.reports.AlertReport;
import com.taltator.flitrack.vts.roomdatabase.AppDatabase;
import com.taltator.flitrack.vts.roomdatabase.entity.Detail;
import com.taltator.mytrack.vts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Play Core classes are not part of the Android SDK, so their packages must be instrumented before
 * Robolectric can apply these shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.StoreUpdates.class, MainActivityTest.StoreReviews.class},
        instrumentedPackages = {"com.google.android.play.core.appupdate", "com.google.android.play.core.review"})
public class MainActivityTest {
    private Application app;
    private AppPreferences preferences;

    /** The update service as the test sets it: no update unless a test says so. */
    @Implements(value = AppUpdateManagerFactory.class, isInAndroidSdk = false)
    public static class StoreUpdates {
        /**
         * Static because the shadowed factory method is static; setUp puts a fresh fake here
         * before each test.
         */
        static FakeAppUpdateManager manager;

        @Implementation
        public static AppUpdateManager create(Context context) {
            // Every create call returns the test's fake, which reports no update until a test
            // calls setUpdateAvailable.
            return manager;
        }
    }

    /** The review service: counts the review requests. */
    @Implements(value = ReviewManagerFactory.class, isInAndroidSdk = false)
    public static class StoreReviews {
        static int requests;

        @Implementation
        public static ReviewManager create(Context context) {
            // Each call counts as one review request, since the app asks the factory for a manager
            // whenever it wants a review.
            requests++;
            return new FakeReviewManager(context);
        }
    }

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = ApplicationProvider.getApplicationContext();
        preferences = AppPreferences.getInstance(app);
        StoreUpdates.manager = new FakeAppUpdateManager(app);
        // Static counters survive from one test to the next, so they are zeroed here.
        StoreReviews.requests = 0;
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private MainActivity open(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the fragment transactions and callbacks posted during setup before the test asserts
        // on them.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private MainActivity logInAndOpen() throws Exception {
        return open(StandInServer.logIn("demo", "demo123"));
    }

    private static List<String> drawer(MainActivity main) {
        DrawerAdapter adapter = (DrawerAdapter) ((RecyclerView) main.findViewById(R.id.rv_drawer)).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    private List<String> drawerFor(String packageName, String... modules) {
        // Package name and screen rights decide the drawer's items; they are stored before the
        // activity is built because the drawer is filled on creation.
        preferences.setPackageName(packageName);
        preferences.setScreenRights(new ArrayList<>(Arrays.asList(modules)));
        // A plain intent without login: the drawer depends only on the stored package and rights.
        return drawer(open(new Intent(app, MainActivity.class)));
    }

    private static void clickNavigation(MainActivity main) {
        // The navigation button is the toolbar's ImageButton child; every such child gets clicked.
        for (int i = 0; i < main.toolbar.getChildCount(); i++) {
            if (main.toolbar.getChildAt(i) instanceof ImageButton) {
                main.toolbar.getChildAt(i).performClick();
            }
        }
    }

    /** Takes the network away and gives what it was. */
    private NetworkInfo goOffline() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The previous network is returned so a test can restore it later with
        // setActiveNetworkInfo.
        NetworkInfo online = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        return online;
    }

    @Test
    public void theDrawerListsFollowThePackageAndTheModules() {
        assertEquals(Arrays.asList("Dashboard", "Live Tracking", "Alert", "Distance Summary", "Announcement",
                        "Vehicle Expiry", "Settings", "Privacy Policy"),
                drawerFor("com.taltator.mytrack.vts", "1212", "1228", "1475", "1258"));
        // The weapon package lists weapon tracking but no dashboard, whatever module rights are
        // stored.
        assertEquals(Arrays.asList("Weapon Tracking", "Settings", "Privacy Policy", "Logout"),
                drawerFor("com.taltator.weapon.vts", "1258"));
        assertEquals(Arrays.asList("Live Tracking", "Alert", "Settings", "Privacy Policy", "Logout"),
                drawerFor("com.taltator.findme.vts", "1258"));
        assertEquals(Arrays.asList("Dashboard", "Alert", "Reports", "GPS Device", "Nearby Vehicle", "Settings",
                        "Privacy Policy", "Logout"),
                drawerFor("com.taltator.routeinfotechtrackingsolution.vts", "1258", "1780", "1212", "1292"));
        // the module that is moved past the reports entry may be the last one
        assertEquals(Arrays.asList("Dashboard", "GPS Device", "Settings", "Privacy Policy", "Logout"),
                drawerFor("com.taltator.routeinfotechtrackingsolution.vts", "1258", "1780"));
        List<String> versioned = drawerFor("com.taltator.tracknsync.vts", "1258");
        assertEquals(Arrays.asList("Dashboard", "Vehicle Expiry", "Settings", "Privacy Policy", "Logout"),
                versioned.subList(0, 5));
        // Only the start of the version row is checked; the rest of its text is not fixed.
        assertTrue(versioned.get(5).startsWith("V 2.6.49 | "));
        assertEquals(Arrays.asList("Dashboard", "Announcement", "Vehicle Expiry", "Settings", "Privacy Policy"),
                drawerFor("com.taltator.tracknovate.vts", "1258"));
        // A vendor code of 100 changes the tracknovate drawer; it is committed before the activity
        // that reads it is opened.
        app.getSharedPreferences("com.taltator.mytrack.vts", Context.MODE_PRIVATE).edit().putInt("vendorCode", 100).commit();
        assertEquals(Arrays.asList("Dashboard", "Live Tracking", "Vehicle Status", "Reports", "Settings",
                "Privacy Policy", "Logout"), drawerFor("com.taltator.tracknovate.vts", "1258"));
    }

    @Test
    public void theDrawerShowsTheUserAndOpensFromTheToolbarAndByDrag() throws Exception {
        MainActivity main = logInAndOpen();
        assertEquals("demo", ((TextView) main.findViewById(R.id.tvUserName)).getText().toString());
        // The change password group is shown for this logged-in user.
        assertEquals(View.VISIBLE, main.findViewById(R.id.groupChangePass).getVisibility());
        RecyclerView rows = main.findViewById(R.id.rv_drawer);
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(R.drawable.dashboard, shadowOf(((android.widget.ImageView) first.findViewById(R.id.imgDrawerIcon))
                .getDrawable()).getCreatedFromResId());

        View content = main.findViewById(R.id.containerMain);
        View overlay = main.findViewById(R.id.viewDashboardOverlay);
        // Opening from the toolbar slides the main content right and shows the overlay above it.
        clickNavigation(main);
        assertTrue(content.getTranslationX() > 0);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Clicking the overlay closes the drawer, sliding the content back to zero and hiding the
        // overlay.
        overlay.performClick();
        assertEquals(0f, content.getTranslationX(), 0f);
        assertEquals(View.GONE, overlay.getVisibility());

        ViewGroup root = (ViewGroup) content.getParent();
        // A drag starting at the left edge (x 2) and moving right opens the drawer; the drag from
        // 250 back to 10 closes it.
        drag(root, 2, 200);
        assertTrue(content.getTranslationX() > 0);
        drag(root, 250, 10);
        assertEquals(0f, content.getTranslationX(), 0f);
    }

    private static void drag(ViewGroup root, float fromX, float toX) {
        // Down, two moves and up, 10 ms apart at a fixed height; dragging from 2 to 200 passes
        // through x 101 on the way.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, toX, 100, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        MainActivity main = logInAndOpen();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(AppConstants.screenDashboard));
        List<String> items = drawer(main);

        // Items are clicked by their index in the label list, so the test does not depend on their
        // positions.
        main.onDrawerItemClick(items.indexOf("Live Tracking"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppConstants.screenLiveTracking,
                main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getTag());
        // a screen with no fragment of its own keeps the one shown
        main.showScreen(AppConstants.screenSupport, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppConstants.screenLiveTracking,
                main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getTag());

        main.onDrawerItemClick(items.indexOf("Alert"));
        // Alert opens AlertReport as its own activity rather than replacing the fragment.
        assertEquals(AlertReport.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onDrawerItemClick(items.indexOf("Distance Summary"));
        assertEquals(DistanceSummary.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onDrawerItemClick(items.indexOf("Settings"));
        // Settings is started for a result, with request code 2224.
        assertEquals(2224, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // the expiry row is the expiry log: its screen and its icon
        main.onDrawerItemClick(items.indexOf("Vehicle Expiry"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppConstants.screenExpiryLog,
                main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getTag());
        RecyclerView rows = main.findViewById(R.id.rv_drawer);
        RecyclerView.Adapter adapter = rows.getAdapter();
        // A holder bound directly to the expiry position gives that row's icon without depending
        // on which rows are currently laid out.
        RecyclerView.ViewHolder expiry = adapter.createViewHolder(rows, 0);
        adapter.bindViewHolder(expiry, items.indexOf("Vehicle Expiry"));
        assertEquals(R.drawable.ic_vehicle_expiry, shadowOf(((android.widget.ImageView) expiry.itemView.findViewById(R.id.imgDrawerIcon))
                .getDrawable()).getCreatedFromResId());

        // The dashboard is shown with a back stack entry so that the navigation click has
        // something to pop.
        main.showScreen(AppConstants.screenDashboard, null, true);
        shadowOf(Looper.getMainLooper()).idle();
        main.setBackNavigation(true);
        clickNavigation(main);
        shadowOf(Looper.getMainLooper()).idle();
        // In back navigation mode the toolbar button pops the back stack instead of opening the
        // drawer.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());

        goOffline();
        // Offline, a drawer click ends the session: login opens and the stored user name is
        // cleared.
        main.onDrawerItemClick(items.indexOf("Dashboard"));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", preferences.getUserName());
    }

    @Test
    public void logoutAsksThenTellsTheServerAndClearsEverything() throws Exception {
        MainActivity main = logInAndOpen();
        main.findViewById(R.id.txtLogout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.are_you_sure_want_to_log_out),
                ((TextView) dialog.findViewById(R.id.tvSubTitle)).getText().toString());
        // Cancel only closes the confirmation dialog.
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());

        main.findViewById(R.id.txtLogout).performClick();
        dialog = ShadowDialog.getLatestDialog();
        NetworkInfo online = goOffline();
        // Confirming while offline only shows the no internet toast; the activity stays open.
        dialog.findViewById(R.id.btnApply).performClick();
        assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online);
        // Parking service flagged as running and a notification posted, so the test can check that
        // logout stops the service and clears notifications.
        preferences.setServiceStatus(true);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(5, new NotificationCompat.Builder(app, "alerts").setSmallIcon(R.drawable.drawer_alert).build());
        // Number of calls before logout, so the logout's request is the next entry in the list.
        int before = StandInServer.calls().size();
        // the background work of the logout (the server call, the Firebase instance id) on a thread of the test's
        ExecutorService io = Executors.newSingleThreadExecutor();
        // The IO work runs on an executor the test owns, so shutting it down and waiting for
        // termination proves the background work has finished.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(io));
        List<Throwable> uncaught = new ArrayList<>();
        // Errors that RxJava cannot deliver are collected here; the list must stay empty.
        RxJavaPlugins.setErrorHandler(uncaught::add);
        dialog.findViewById(R.id.btnApply).performClick();

        StandInServer.idleUntil(() -> StandInServer.calls().size() > before);
        io.shutdown();
        assertTrue(io.awaitTermination(60, TimeUnit.SECONDS));
        assertEquals(new ArrayList<>(), uncaught);
        // The first request made after the confirmation is the logout call.
        assertEquals("doLogout", StandInServer.calls().get(before));
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Logout stops ParkingService, clears the stored user name and removes every posted
        // notification.
        assertEquals(ParkingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("", preferences.getUserName());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void changingThePasswordChecksTheFieldsInOrderThenAsksTheServer() throws Exception {
        // Logs in as a separate driver account, so changing its password does not touch the demo
        // login used by other tests.
        MainActivity main = open(StandInServer.logIn("driver", "drive2024"));
        main.findViewById(R.id.tvChangePass).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each row holds the old, new and retyped password and the expected message name; every
        // row passes the checks before it and fails the next one, so the rows show the order of
        // the checks.
        String[][] cases = {
                {" ", "", "", "please_enter_old_password"},
                {"drive2024", "", "", "please_enter_new_password"},
                {"drive2024", "new1", "", "please_retype_new_password"},
                {"drive2024", "new1", "new2", "retype_password_doesn_match"},
                {"drive2024", "new 1", "new 1", "space_not_allowed_in_password"},
        };
        for (String[] c : cases) {
            ((EditText) dialog.findViewById(R.id.txtOldPass)).setText(c[0]);
            ((EditText) dialog.findViewById(R.id.txtNewPass)).setText(c[1]);
            ((EditText) dialog.findViewById(R.id.reyTypeNewPass)).setText(c[2]);
            dialog.findViewById(R.id.btnApply).performClick();
            // The message name is resolved to a string resource id at run time.
            int message = main.getResources().getIdentifier(c[3], "string", main.getPackageName());
            assertEquals(main.getString(message), ShadowToast.getTextOfLatestToast());
        }

        ((EditText) dialog.findViewById(R.id.txtOldPass)).setText("not-it");
        ((EditText) dialog.findViewById(R.id.txtNewPass)).setText("drive2025");
        ((EditText) dialog.findViewById(R.id.reyTypeNewPass)).setText("drive2025");
        dialog.findViewById(R.id.btnApply).performClick();
        // With a wrong old password the server's message is shown and the session stays open.
        StandInServer.idleUntil(() -> "Old password is not correct".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(main.isFinishing());

        // a watched parking object's service stops with the session
        preferences.setServiceStatus(true);
        ((EditText) dialog.findViewById(R.id.txtOldPass)).setText("drive2024");
        dialog.findViewById(R.id.btnApply).performClick();
        StandInServer.idleUntil(() -> main.getString(R.string.password_change_successfully)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(main.isFinishing());
        assertEquals(ParkingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A successful change stops the parking service, clears the stored password and reopens
        // login.
        assertEquals("", preferences.getPassword());
        // Logging in with the new password succeeds, so the server applied the change.
        assertNotNull(StandInServer.logIn("driver", "drive2025"));
    }

    @Test
    public void aNotificationLogsInAgainAndOpensTheAlertReport() throws Exception {
        // The notification flag comes on top of a normal login intent.
        Intent intent = StandInServer.logIn("demo", "demo123").putExtra("openFromNotificationBar", true);
        int before = StandInServer.calls().size();
        MainActivity main = open(intent);
        // AlertReport is started at once, while the login request is still running.
        assertEquals(AlertReport.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        StandInServer.idleUntil(() -> !drawer(main).isEmpty());
        // Opening from a notification sends doLogin again before the drawer is filled.
        assertTrue(StandInServer.calls().subList(before, StandInServer.calls().size()).contains("doLogin"));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(AppConstants.screenDashboard));

        goOffline();
        // Opening from a notification while offline shows the no internet toast and finishes the
        // activity.
        MainActivity offline = open(intent);
        assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(offline.isFinishing());
    }

    @Test
    public void anExpiryLaunchOpensTheAnnouncementsWithTheDrawer() throws Exception {
        // The expiry extra makes the first screen the announcements fragment, while the drawer is
        // still filled as usual.
        MainActivity main = open(StandInServer.logIn("demo", "demo123").putExtra(AppConstants.extraOpenExpiryLog, true));
        assertEquals(AppConstants.screenAnnouncement,
                main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getTag());
        assertTrue(drawer(main).contains("Live Tracking"));
    }

    @Test
    public void theGeofencesAreCachedAfterLogin() throws Exception {
        logInAndOpen();
        // After login the geofences are stored in preferences as JSON text; the test checks two of
        // their names.
        StandInServer.idleUntil(() -> preferences.getGeofenceData().contains("\"geoname\":\"Depot\""));
        assertTrue(preferences.getGeofenceData().contains("\"geoname\":\"Yard\""));
    }

    @Test
    public void anUpdateBringsTheDialogThenTheInstallSnackbar() throws Exception {
        MainActivity main = logInAndOpen();
        // With no update available, no AlertDialog is shown at all.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof androidx.appcompat.app.AlertDialog);
        }

        // A flexible update to version code 2; the activity opened next sees it and shows its
        // dialog.
        StoreUpdates.manager.setUpdateAvailable(2, AppUpdateType.FLEXIBLE);
        main = logInAndOpen();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Accepting the dialog starts the flexible flow, which shows the fake's confirmation
        // dialog.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StoreUpdates.manager.isConfirmationDialogVisible());
        StoreUpdates.manager.userAcceptsUpdate();
        StoreUpdates.manager.downloadStarts();
        // When the download completes, a snackbar asking to install appears inside the main
        // content.
        StoreUpdates.manager.downloadCompletes();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(findText(main.findViewById(R.id.containerMain), main.getString(R.string.update_app_download)));
    }

    private static View findText(View view, String text) {
        // Depth-first search that returns the first TextView with exactly this text, or null when
        // there is none.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aReviewIsRequestedFromTheTenthLaunch() throws Exception {
        Intent intent = StandInServer.logIn("demo", "demo123");
        // A stored count of 9 gives no review request, while 10 gives one.
        preferences.setAppReviewCount(9);
        open(intent);
        assertEquals(0, StoreReviews.requests);
        preferences.setAppReviewCount(10);
        open(intent);
        assertEquals(1, StoreReviews.requests);
    }

    @Test
    public void theWatchedParkingObjectsStartAndStopTheParkingService() throws Exception {
        logInAndOpen();
        Detail detail = new Detail();
        detail.setObjectId(7);
        detail.setSelected(true);
        detail.setLat(28.61);
        detail.setLon(77.2);
        detail.setImeiNo("356000000000007");
        // Room does not allow queries on the main thread, so the insert runs on a separate thread
        // and is joined before the wait.
        Thread insert = new Thread(() -> AppDatabase.getInstance(app).parkingDao().insert(detail));
        insert.start();
        insert.join();
        // The activity watches the parking table: a selected row starts ParkingService and stores
        // the object's id and its data, including the IMEI.
        StandInServer.idleUntil(() -> preferences.isServiceStatus());
        assertTrue(preferences.getParkingObjectIds().contains("7"));
        assertTrue(preferences.getParkingObjectData().contains("356000000000007"));
        assertEquals(ParkingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Deleting the only selected row stops the service and empties the stored ids.
        Thread delete = new Thread(() -> AppDatabase.getInstance(app).parkingDao().delete(detail));
        delete.start();
        delete.join();
        StandInServer.idleUntil(() -> !preferences.isServiceStatus());
        assertTrue(preferences.getParkingObjectIds().isEmpty());
        assertEquals(ParkingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void backClosesTheDrawerThenExitsOnASecondPressWithinTwoSeconds() throws Exception {
        MainActivity main = logInAndOpen();
        clickNavigation(main);
        // With the drawer open, the first back press only closes it.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.viewDashboardOverlay).getVisibility());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        // The first back press with the drawer closed only shows the exit toast.
        assertEquals(main.getString(R.string.back_again_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // After more than two seconds the earlier press no longer counts, so the next press shows
        // the toast again instead of exiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // A second press soon after the first finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
