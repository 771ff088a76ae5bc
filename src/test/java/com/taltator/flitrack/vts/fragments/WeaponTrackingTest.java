/*
 * Drives the weapon tracking home screen of MainActivity under Robolectric, with StandInServer
 * answering its requests. Each test logs in through openWeaponTracking, which waits until the
 * Google map is ready and the first poll has drawn the expected number of vehicle markers; the
 * test then taps markers, the map or the sheet's buttons. Map contents are read through the play
 * services shadows extracted from the GoogleMap, and each marker is matched to its vehicle by the
 * LiveTrackingModel in its tag. tearDown closes any activity still open and resets RxJava
 * scheduler hooks a test may have installed.
 */
package com.taltator.flitrack.vts.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.taltator.flitrack.vts.StandInServer;
import com.taltator.flitrack.vts.extra.AppPreferences;
import com.taltator.flitrack.vts.main.DriverActivity;
import com.taltator.flitrack.vts.main.MainActivity;
import com.taltator.flitrack.vts.main.playback.PlaybackActivity;
import com.taltator.flitrack.vts.models.LiveTrackingModel;
import com.taltator.mytrack.vts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

import playservices.ShadowGoogleMap;
import playservices.ShadowMarker;
import playservices.ShadowPolyline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeaponTrackingTest {
    private Context app;
    /**
     * Kept so tearDown can close the activity; a test that closes it itself sets this to null so
     * it is not closed twice.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WeaponTracking weapon;
    private GoogleMap googleMap;
    /**
     * Shadow of the current googleMap; reassigned on every openWeaponTracking because each opened
     * activity has its own map.
     */
    private ShadowGoogleMap map;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = ApplicationProvider.getApplicationContext();
    }

    @After
    public void tearDown() {
        // Stopping the activity also stops its polling (the first test checks this), so no poll
        // runs on into the next test.
        if (controller != null) controller.pause().stop().destroy();
        // RxJavaPlugins is static, so a trampoline IO scheduler set by one test would otherwise
        // stay in force for the following tests.
        RxJavaPlugins.reset();
    }

    /** Logs in as a weapon tracking user and opens the app, whose home screen is weapon tracking, with its map. */
    private void openWeaponTracking(String user, String password, int vehicles) throws Exception {
        Intent intent = StandInServer.logIn(user, password);
        // The package name makes weapon tracking the home screen; it must be stored before setup()
        // runs onCreate.
        AppPreferences.getInstance(app).setPackageName("com.taltator.weapon.vts");
        // A 300 ms refresh interval lets several polls happen within one idleUntil wait, which the
        // trail and polling checks rely on.
        app.getSharedPreferences("com.taltator.mytrack.vts", Context.MODE_PRIVATE).edit().putInt("REFRESH_INTERVAL", 300).commit();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        weapon = (WeaponTracking) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // Cleared so the wait below is for this activity's map and not one left from an earlier
        // open in the same test.
        googleMap = null;
        ((SupportMapFragment) weapon.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> googleMap = ready);
        // Both conditions are needed: the map callback may arrive before the first poll has placed
        // the markers.
        StandInServer.idleUntil(() -> googleMap != null && markers().size() == vehicles);
        map = Shadow.extract(googleMap);
    }

    private List<Marker> markers() {
        return Shadow.<ShadowGoogleMap>extract(googleMap).shapes(Marker.class);
    }

    private static Object icon(Marker marker) {
        return Shadow.<ShadowMarker>extract(marker).icon();
    }

    private Marker markerOf(int vehicleId) {
        for (Marker marker : markers()) {
            // Throws instead of returning null, so a missing vehicle fails with its id rather than
            // a later NullPointerException.
            if (((LiveTrackingModel) marker.getTag()).getVehicleId() == vehicleId) return marker;
        }
        throw new AssertionError("no marker of " + vehicleId);
    }

    private String text(int id) {
        return ((TextView) weapon.requireView().findViewById(id)).getText().toString();
    }

    /** Taps the vehicle's marker and waits for its tooltip in the sheet. */
    private void select(int vehicleId, String location) throws Exception {
        map.tap(markerOf(vehicleId));
        // The tooltip comes from a separate request after the tap, so the test waits until the
        // location text matches before reading the other fields.
        StandInServer.idleUntil(() -> location.equals(text(R.id.tvLocation)));
    }

    @Test
    public void thePollDrawsLabelledVehiclesAndTheOnlyOneGetsItsTrailAndTheCamera() throws Exception {
        openWeaponTracking("armoury", "armoury123", 3);
        // Every marker lying inside the visible bounds shows the camera was fitted around all
        // vehicles.
        LatLngBounds shown = googleMap.getProjection().getVisibleRegion().latLngBounds;
        for (Marker marker : markers()) {
            // With several vehicles each marker gets a generated Bitmap icon; with a single
            // vehicle the icon is a drawable resource id instead.
            assertTrue(icon(marker) instanceof Bitmap);
            assertTrue(shown.contains(marker.getPosition()));
        }
        assertTrue(map.shapes(Polyline.class).isEmpty());
        // Closed by hand because the next openWeaponTracking replaces controller, and tearDown
        // would then close only the second activity.
        controller.pause().stop().destroy();

        openWeaponTracking("sentry", "sentry123", 1);
        // the trail grows a segment a poll (every 300 ms, on a timer of its own): at least two by now
        StandInServer.idleUntil(() -> map.shapes(Polyline.class).size() >= 2);
        assertEquals(R.drawable.ic_vehicle_running, icon(markers().get(0)));
        List<Polyline> trail = map.shapes(Polyline.class);
        assertEquals(Color.BLUE, Shadow.<ShadowPolyline>extract(trail.get(0)).options().getColor());
        // The end point of the first segment is the start of the second, so the trail is drawn as
        // one continuous line.
        assertEquals(trail.get(0).getPoints().get(1), trail.get(1).getPoints().get(0));
        // With one vehicle the action bar title is that vehicle's name, without any tap.
        assertEquals("RF-304", main.getSupportActionBar().getTitle().toString());

        // the user moves the map: from then on the camera follows the vehicle
        map.drag(new LatLng(32.0, 74.0));
        // The wait ends only once the camera target has moved onto the marker's position after the
        // drag.
        StandInServer.idleUntil(() -> googleMap.getCameraPosition().target.equals(markers().get(0).getPosition()));

        controller.pause().stop();
        // Poll count taken right after stop(); it must not grow from here on.
        int polls = Collections.frequency(StandInServer.calls(), "getLiveTrackingData");
        // Real time, because the poll runs on its own timer: 700 ms covers more than two 300 ms
        // intervals, so a poll still running would show up in the count.
        Thread.sleep(700);
        // Runs anything the timer posted to the main thread before the count is compared.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(polls, Collections.frequency(StandInServer.calls(), "getLiveTrackingData"));
        controller.destroy();
        // Set to null so tearDown does not close this activity a second time.
        controller = null;
    }

    @Test
    public void aMarkerTapFillsTheSheetAndTheTitleAndAMapTapClearsThem() throws Exception {
        // each poll's details request is answered within the poll, so none is on its way when the
        // map is tapped (the screen opens the sheet for a reply that lands after the tap)
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        openWeaponTracking("armoury", "armoury123", 3);
        select(301, "Lal Chowk, Srinagar");
        // The tooltip request carries the vehicle id as a string and the app name for this
        // package.
        assertEquals("301", StandInServer.lastRequest("getToolTipData").get("vehicleId"));
        assertEquals("WEAPON", StandInServer.lastRequest("getToolTipData").get("AppName"));
        assertEquals("4.2 km", text(R.id.tvDistance));
        assertEquals("01:10", text(R.id.tvDuration));
        assertEquals("00:20", text(R.id.tvStandBy));
        assertEquals("12km/h", text(R.id.tv_speed));
        ActionBar actionBar = main.getSupportActionBar();
        assertEquals("RF-301", actionBar.getTitle().toString());
        assertEquals("13-05-2024 10:15:00", actionBar.getSubtitle().toString());
        BottomSheetBehavior<?> sheet = BottomSheetBehavior.from(weapon.requireView().findViewById(R.id.tooltipWeapon));
        // The sheet is expanded by the tooltip reply, which the trampoline scheduler delivers
        // within the tap.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        // The selected vehicle's trail appears on a later poll, hence the wait.
        StandInServer.idleUntil(() -> !map.shapes(Polyline.class).isEmpty());

        map.tapMap(new LatLng(34.0, 74.0));
        // Tapping an empty spot collapses the sheet, restores the default title, clears the
        // subtitle and removes the trail.
        StandInServer.idleUntil(() -> sheet.getState() == BottomSheetBehavior.STATE_COLLAPSED);
        assertEquals(main.getString(R.string.tracking), actionBar.getTitle().toString());
        assertNull(actionBar.getSubtitle());
        assertTrue(map.shapes(Polyline.class).isEmpty());
    }

    @Test
    public void theSoldierButtonOpensTheDriverScreenOnlyWithANumber() throws Exception {
        openWeaponTracking("armoury", "armoury123", 3);
        weapon.requireView().findViewById(R.id.fabSoldier).performClick();
        // With no vehicle selected the button only shows the toast.
        assertEquals(main.getString(R.string.soldier_mobile_number_is_not_available), ShadowToast.getTextOfLatestToast());

        select(302, "Dal Gate, Srinagar");
        // Cleared so the next assertion sees a toast raised by this click and not the one before.
        ShadowToast.reset();
        weapon.requireView().findViewById(R.id.fabSoldier).performClick();
        assertEquals(main.getString(R.string.soldier_mobile_number_is_not_available), ShadowToast.getTextOfLatestToast());
        // Vehicle 302's tooltip has no number, so the click still starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        select(301, "Lal Chowk, Srinagar");
        weapon.requireView().findViewById(R.id.fabSoldier).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DriverActivity.class.getName(), open.getComponent().getClassName());
        // The driver extra joins the name and the mobile number with a pipe.
        assertEquals("Sgt. R. Singh|9876500301", open.getStringExtra("DRIVER_INFO"));
    }

    @Test
    public void thePlaybackButtonOpensThePlaybackOfTheVehicle() throws Exception {
        openWeaponTracking("armoury", "armoury123", 3);
        select(303, "Rajbagh, Srinagar");
        weapon.requireView().findViewById(R.id.fabPlayBack).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), open.getComponent().getClassName());
        // Playback gets the selected vehicle's id as an int extra and its type as a string extra.
        assertEquals(303, open.getIntExtra("vehicleId", 0));
        assertEquals("RIFLE", open.getStringExtra("vehicletype"));
    }
}
