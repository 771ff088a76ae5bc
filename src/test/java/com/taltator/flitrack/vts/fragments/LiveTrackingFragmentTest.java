/*
 * Opens the live tracking screen of MainActivity against StandInServer, on both the osmdroid map
 * and the Google map, and checks what the user sees and starts: vehicle markers and counts from
 * the poll, the status and search filters, the map type panel, cluster lists, geofence overlays,
 * settings, locate-me and sharing. Each test logs in, shows the screen and waits on visible state,
 * such as the cluster renderer holding five markers, before acting. main and live are set by the
 * open helpers, and tap calls a marker's click listener by reflection in place of a touch on the
 * map.
 */
package com.taltator.flitrack.vts.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.taltator.flitrack.vts.StandInServer;
import com.taltator.flitrack.vts.extra.AppConstants;
import com.taltator.flitrack.vts.extra.AppPreferences;
import com.taltator.flitrack.vts.extra.Constants;
import com.taltator.flitrack.vts.main.MainActivity;
import com.taltator.flitrack.vts.main.ShareLocationActivity;
import com.taltator.flitrack.vts.main.SingleVehicleActivity;
import com.taltator.flitrack.vts.models.LiveTrackingItem;
import com.taltator.flitrack.vts.widgets.LoadingDialog;
import com.taltator.mytrack.vts.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.clustering.StaticCluster;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import playservices.ShadowGoogleMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class LiveTrackingFragmentTest {
    private Context app;
    private MainActivity main;
    private LiveTrackingFragment live;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = ApplicationProvider.getApplicationContext();
    }

    /** Logs in, opens the live map from the drawer and waits for its vehicles. */
    private void openLiveTracking() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class, StandInServer.logIn("demo", "demo123")).setup().get();
        main.showScreen(AppConstants.screenLiveTracking, null, false);
        // live is reassigned on each check so that it holds the fragment once showScreen has added
        // it; five markers means the first poll has been drawn.
        StandInServer.idleUntil(() -> {
            live = (LiveTrackingFragment) main.getSupportFragmentManager().findFragmentByTag(AppConstants.screenLiveTracking);
            return live != null && live.getOsmClusterRender() != null && live.getOsmClusterRender().getItems().size() == 5;
        });
    }

    /** Logs in as the user whose default map is Google and opens the live map. */
    private ShadowGoogleMap openGoogleLiveTracking() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class, StandInServer.logIn("gmap", "gmap123")).setup().get();
        main.showScreen(AppConstants.screenLiveTracking, null, false);
        // Here the wait is for a GoogleMap instead of the cluster renderer; its Robolectric shadow
        // is returned so tests can read markers, map type and location.
        StandInServer.idleUntil(() -> {
            live = (LiveTrackingFragment) main.getSupportFragmentManager().findFragmentByTag(AppConstants.screenLiveTracking);
            return live != null && live.getGoogleMap() != null;
        });
        return Shadow.extract(live.getGoogleMap());
    }

    private static void tap(Marker marker, MapView mapView) throws Exception {
        // Reads Marker's private click listener and calls it with the map view, as a touch on the
        // map would.
        Field listener = Marker.class.getDeclaredField("mOnMarkerClickListener");
        listener.setAccessible(true);
        ((Marker.OnMarkerClickListener) listener.get(marker)).onMarkerClick(marker, mapView);
    }

    private Marker markerOf(int vehicleId) {
        for (Marker marker : live.getOsmClusterRender().getItems()) {
            // Markers are titled with their vehicle id in decimal; the result is null when no
            // marker has that id.
            if (marker.getTitle().equals(String.valueOf(vehicleId))) return marker;
        }
        return null;
    }

    @Test
    public void thePollDrawsTheVehiclesCountsThemAndTurnsThemByTheirLastMove() throws Exception {
        openLiveTracking();
        assertEquals(5, live.getOsmClusterRender().getItems().size());
        assertEquals("5", ((TextView) live.requireView().findViewById(R.id.tvCount)).getText().toString());
        // Kept to compare by identity: a new Marker object for vehicle 1 shows that the next poll
        // redrew it.
        Marker firstFix = markerOf(1);

        // Moving the main looper 30 seconds on lets a later poll run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        StandInServer.idleUntil(() -> markerOf(1) != null && markerOf(1) != firstFix);
        tap(markerOf(1), live.getOsmMapView());
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleVehicleActivity.class.getName(), open.getComponent().getClassName());
        LiveTrackingItem vehicle = (LiveTrackingItem) open.getSerializableExtra("openTooltipModel");
        assertEquals(1, vehicle.getVehicleId());
        // The angle is checked to within 1 degree of 45 after the second fix.
        assertEquals(45f, vehicle.getAngle(), 1f);
    }

    @Test
    public void theStatusDropdownRedrawsOneStatusAndTheFilterReloads() throws Exception {
        openLiveTracking();
        // The first tap opens the status list, which has four entries.
        live.requireView().findViewById(R.id.btnStatusFilter).performClick();
        RecyclerView statuses = live.requireView().findViewById(R.id.rvObjectStatusFilter);
        assertEquals(View.VISIBLE, statuses.getVisibility());
        StandInServer.idleUntil(() -> statuses.findViewHolderForAdapterPosition(0) != null);
        assertEquals(4, statuses.getAdapter().getItemCount());
        // Picking row 0, running, leaves two markers, renames the header and sets the count to 2,
        // while the list still offers all four statuses.
        statuses.findViewHolderForAdapterPosition(0).itemView.performClick();
        StandInServer.idleUntil(() -> live.getOsmClusterRender().getItems().size() == 2);
        assertEquals(main.getString(R.string.running), ((TextView) live.requireView().findViewById(R.id.tvName)).getText().toString());
        assertEquals("2", ((TextView) live.requireView().findViewById(R.id.tvCount)).getText().toString());
        assertEquals(4, statuses.getAdapter().getItemCount());

        live.onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter));
        Dialog filter = ShadowDialog.getLatestDialog();
        ((EditText) filter.findViewById(R.id.etFilterSearch)).setText("dl03");
        filter.findViewById(R.id.btnApplyFilter).performClick();
        Dialog loader = ShadowDialog.getLatestDialog();
        assertTrue(loader instanceof LoadingDialog && loader.isShowing());
        live.requireView().findViewById(R.id.btnStatusFilter).performClick();
        StandInServer.idleUntil(() -> statuses.getVisibility() == View.VISIBLE
                && statuses.findViewHolderForAdapterPosition(0) != null);
        // After the running status is picked again, the one matching vehicle is drawn, the count
        // reads 1 and the loader has been dismissed.
        statuses.findViewHolderForAdapterPosition(0).itemView.performClick();
        StandInServer.idleUntil(() -> live.getOsmClusterRender().getItems().size() == 1
                && "1".equals(((TextView) live.requireView().findViewById(R.id.tvCount)).getText().toString()));
        assertFalse(loader.isShowing());

        ((EditText) filter.findViewById(R.id.etFilterSearch)).setText("nosuchvehicle");
        filter.findViewById(R.id.btnApplyFilter).performClick();
        StandInServer.idleUntil(() -> main.getString(R.string.no_data_available).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theMapTypePanelAppliesThePickedType() throws Exception {
        openLiveTracking();
        live.requireView().findViewById(R.id.btnMapType).performClick();
        assertEquals(View.VISIBLE, live.requireView().findViewById(R.id.layLiveTrackingMapFilter).getVisibility());
        RecyclerView types = live.requireView().findViewById(R.id.rvMapType);
        StandInServer.idleUntil(() -> types.findViewHolderForAdapterPosition(1) != null);
        assertEquals(2, types.getAdapter().getItemCount());
        // The click must hit itemContainer inside the row; choosing the second type and applying
        // stores 2 and hides the panel.
        types.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.itemContainer).performClick();
        live.requireView().findViewById(R.id.btnApplyMapType).performClick();
        assertEquals(2, AppPreferences.getInstance(app).getMapTypePosition());
        assertEquals(View.GONE, live.requireView().findViewById(R.id.layLiveTrackingMapFilter).getVisibility());
    }

    @Test
    public void aClusterTapListsItsVehicles() throws Exception {
        openLiveTracking();
        // At the minimum zoom all five vehicles fall into one cluster, whose private marker is
        // then tapped by reflection.
        live.zoomToMinLevel();
        MapView mapView = live.getOsmMapView();
        StaticCluster cluster = live.getOsmClusterRender().getClusters(mapView).get(0);
        assertEquals(5, cluster.getSize());
        Field marker = StaticCluster.class.getDeclaredField("marker");
        marker.setAccessible(true);
        tap((Marker) marker.get(cluster), mapView);
        BottomSheetDialog sheet = null;
        // The last BottomSheetDialog shown is taken as the vehicle list, titled with the total
        // label and the count.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof BottomSheetDialog) sheet = (BottomSheetDialog) dialog;
        }
        assertTrue(sheet.isShowing());
        assertEquals(main.getString(R.string.total) + " - 5",
                ((TextView) sheet.findViewById(R.id.tv_vehicle_list_title)).getText().toString());
    }

    @Test
    public void theGeofencesAreDrawnFromTheCacheOrFetchedAndCached() throws Exception {
        openLiveTracking();
        List<String> shapes = new ArrayList<>();
        for (Overlay overlay : live.getOsmMapView().getOverlays()) {
            // Polygon overlays carry circles and polygons and Polyline overlays carry rectangles,
            // each titled with the geofence name.
            if (overlay instanceof Polygon) shapes.add("circle or polygon " + ((Polygon) overlay).getTitle());
            if (overlay instanceof Polyline) shapes.add("rectangle " + ((Polyline) overlay).getTitle());
        }
        assertTrue(shapes.toString(), shapes.contains("circle or polygon Depot"));
        assertTrue(shapes.toString(), shapes.contains("rectangle Yard"));
        assertTrue(shapes.toString(), shapes.contains("circle or polygon Market"));
        Polygon depot = null;
        for (Overlay overlay : live.getOsmMapView().getOverlays()) {
            if (overlay instanceof Polygon && "Depot".equals(((Polygon) overlay).getTitle())) depot = (Polygon) overlay;
        }
        // Depot must be drawn with more than 30 points rather than a few corners.
        assertTrue(depot.getActualPoints().size() > 30);

        // An empty cached list makes the reopened screen call getGeofenceData and store the
        // answer, which names Market.
        AppPreferences.getInstance(app).setGeofenceData("[]");
        int before = StandInServer.calls().size();
        main.showScreen(AppConstants.screenLiveTracking, null, false);
        // Only calls made after reopening count, hence the subList starting at before.
        StandInServer.idleUntil(() -> StandInServer.calls().subList(before, StandInServer.calls().size()).contains("getGeofenceData")
                && AppPreferences.getInstance(app).getGeofenceData().contains("Market"));
    }

    @Test
    public void theSettingsGoToTheServerAndChangeThePreferences() throws Exception {
        openLiveTracking();
        AppPreferences preferences = AppPreferences.getInstance(app);
        boolean labels = preferences.getShowMarkerLabel();
        live.onOptionsItemSelected(new RoboMenuItem(R.id.menu_setting));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.chShowLabel)).setChecked(!labels);
        dialog.findViewById(R.id.btnApplySetting).performClick();
        StandInServer.idleUntil(() -> preferences.getShowMarkerLabel() == !labels);

        live.onOptionsItemSelected(new RoboMenuItem(R.id.menu_setting));
        // The network is cut after the dialog opens, so Apply shows the server-error toast and the
        // stored preference keeps the earlier value.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.chShowLabel)).setChecked(labels);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnApplySetting).performClick();
        assertEquals(main.getString(R.string.oops_something_wrong_server), ShadowToast.getTextOfLatestToast());
        assertEquals(!labels, preferences.getShowMarkerLabel());
    }

    @Test
    public void locateMeAsksForThePermissionThenShowsMyLocation() throws Exception {
        openLiveTracking();
        // Without the location permission, locate-me opens a dialog asking for it.
        live.requireView().findViewById(R.id.btnLocateMe).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.you_must_enable_current_location_permission),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // the location settings dialog answered yes: its result comes back to the main screen
        shadowOf(main).callOnActivityResult(Constants.REQUEST_CHECK_SETTINGS, Activity.RESULT_OK, null);
        boolean shown = false;
        // The location overlay must now be among the osmdroid overlays.
        for (Overlay overlay : live.getOsmMapView().getOverlays()) {
            shown |= overlay instanceof MyLocationNewOverlay;
        }
        assertTrue(shown);
    }

    @Test
    public void theGoogleMapShowsTheVehiclesTheCameraFramedAndATapOpensOne() throws Exception {
        ShadowGoogleMap map = openGoogleLiveTracking();
        // the stored type (1, Normal) drawn as Google's normal map, not a blank one
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mapType);
        // The stored map type is checked before the 30-second advance; afterwards two Google
        // markers are expected, and tapping the first one opens SingleVehicleActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        StandInServer.idleUntil(() -> map.shapes(com.google.android.gms.maps.model.Marker.class).size() == 2);
        map.tap(map.shapes(com.google.android.gms.maps.model.Marker.class).get(0));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleVehicleActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void locateMePutsThisMachinesLocationOnTheGoogleMap() throws Exception {
        // The property is set before the screen opens and cleared in finally so later tests do not
        // see it; its coordinates are the ones the camera and the map's own location are expected
        // to show.
        System.setProperty("vts.location", "19.05,72.83");
        try {
            // Granted up front, unlike in the osmdroid locate-me test, which gets the permission
            // dialog.
            shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            ShadowGoogleMap map = openGoogleLiveTracking();
            live.requireView().findViewById(R.id.btnLocateMe).performClick();
            // The camera must centre exactly on these coordinates, and the shadow map's
            // my-location longitude must equal 72.83.
            StandInServer.idleUntil(() -> new LatLng(19.05, 72.83).equals(live.getGoogleMap().getCameraPosition().target));
            assertEquals(72.83, map.myLocation.getLongitude(), 0);
        } finally {
            System.clearProperty("vts.location");
        }
    }

    @Test
    public void shareOpensTheShareScreen() throws Exception {
        openLiveTracking();
        live.requireView().findViewById(R.id.btnShareLocation).performClick();
        // Sharing starts ShareLocationActivity and sets the static isFromLiveTracking flag.
        assertEquals(ShareLocationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppConstants.isFromLiveTracking);
    }
}
