/*
 * Tests ParkingMapActivity against StandInServer. Objects fetched for the logged-in user fill both
 * the list and the map's cluster manager, a tap zooms the map, and a long tap toggles watching
 * through the preferences, ParkingService and the parking notification. The test then checks that
 * a timed refresh keeps that state and that the toolbar search filters rows. setUp starts the
 * server and nulls AppDatabase's static instance by reflection. The second test logs no one in, to
 * reach the error path.
 */
package com.taltator.flitrack.vts.main.parkingmode;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.taltator.flitrack.vts.StandInServer;
import com.taltator.flitrack.vts.extra.AppConstants;
import com.taltator.flitrack.vts.extra.AppPreferences;
import com.taltator.flitrack.vts.roomdatabase.AppDatabase;
import com.taltator.mytrack.vts.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class ParkingMapActivityTest {
    private Application app;
    private AppPreferences preferences;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = ApplicationProvider.getApplicationContext();
        preferences = AppPreferences.getInstance(app);
        // a fresh database for this test's files
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Passing null as the target works because the field is static, and setAccessible lets the
        // set succeed even though the field is looked up as a declared, possibly private, member.
        instance.set(null, null);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that isn't laid out, so callers
     * first wait until row 2's holder exists.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String number(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tvObjectNumber)).getText().toString();
    }

    private static boolean ticked(RecyclerView list, int position) {
        return ((CheckBox) row(list, position).findViewById(R.id.chkParking)).isChecked();
    }

    @Test
    public void theParkingObjectsComeOntoTheMapAndListWhereTheyAreWatchedAndSearched() throws Exception {
        StandInServer.logIn("demo", "demo123");
        ParkingMapActivity screen = Robolectric.buildActivity(ParkingMapActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.parkingList);
        // The list and the map fill separately, so the wait needs all five adapter items, the
        // third row bound, and five cluster items before anything is asserted.
        StandInServer.idleUntil(() -> list.getAdapter().getItemCount() == 5 && list.findViewHolderForAdapterPosition(2) != null
                && screen.getOsmClusterManager().getItems().size() == 5);
        // The fetch is expected to carry UserId "101" for the demo login.
        assertEquals("101", StandInServer.lastRequest("getParkingMapObjectData").get("UserId"));
        assertTrue(screen.getMapView().getOverlays().contains(screen.getOsmClusterManager()));
        assertEquals("Parking Mode", screen.getSupportActionBar().getTitle().toString());

        // a tap zooms to the object (the map's closest zoom is 18)
        row(list, 2).performClick();
        StandInServer.idleUntil(() -> screen.getMapView().getZoomLevelDouble() == 18.0);
        // The map centre near latitude 28.59, checked to three decimals, is the tapped third
        // object's position.
        assertEquals(28.59, screen.getMapView().getMapCenter().getLatitude(), 1e-3);

        // a long tap watches the object: Room, the preferences and the service
        row(list, 2).performLongClick();
        StandInServer.idleUntil(() -> preferences.isServiceStatus());
        // Row 2 holds object id "3", so that id is the one stored as watched.
        assertTrue(preferences.getParkingObjectIds().contains("3"));
        assertEquals(ParkingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // another long tap stops watching it, and its notification goes
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted by hand under the parking id, so the test can see the unwatch
        // cancel it.
        notifications.notify(AppConstants.PARKING_NOTIFICATION_ID, new Notification());
        row(list, 2).performLongClick();
        StandInServer.idleUntil(() -> !preferences.isServiceStatus());
        assertTrue(preferences.getParkingObjectIds().isEmpty());
        assertEquals(ParkingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification(AppConstants.PARKING_NOTIFICATION_ID));

        // the next refresh, 30 s on, keeps it unticked
        int calls = StandInServer.calls().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        StandInServer.idleUntil(() -> StandInServer.calls().size() > calls && list.findViewHolderForAdapterPosition(2) != null);
        // The extra 100 ms lets the rebound rows settle before the checkbox is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(ticked(list, 2));

        // the search menu filters the list
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        // The lower-case query "dl03" matches "DL03EF9012". Waiting on the child count as well as
        // the item count makes sure the row shown is the filtered one.
        search.setQuery("dl03", false);
        StandInServer.idleUntil(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals("DL03EF9012", number(list, 0));
    }

    @Test
    public void aFailedFetchShowsTheServerError() throws Exception {
        // no one is logged in, so the server knows no such user
        ParkingMapActivity screen = Robolectric.buildActivity(ParkingMapActivity.class).setup().get();
        // The toast is compared with the string resource rather than literal text, and the list
        // stays at zero items after the failure.
        StandInServer.idleUntil(() -> screen.getString(R.string.oops_something_wrong_server).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.parkingList)).getAdapter().getItemCount());
    }
}
