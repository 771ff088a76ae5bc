/*
 * Robolectric tests drive SingleVehicleActivity end to end against StandInServer's demo vehicles.
 * Each test logs in, opens the screen through open() with a LiveTrackingItem extra, and waits
 * until the first marker and vehicle number are shown. It then clicks views, menus and dialogs and
 * checks the shown text, map overlays, saved preferences, started intents and the requests
 * StandInServer recorded. The helpers read that state, while StandInServer.idleUntil repeats its
 * condition until it holds. One test swaps the Rx computation scheduler, so resetSchedulers
 * restores the global Rx hooks after every test.
 */
package com.taltator.flitrack.vts.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.taltator.flitrack.vts.StandInServer;
import com.taltator.flitrack.vts.extra.AppConstants;
import com.taltator.flitrack.vts.extra.AppHelper;
import com.taltator.flitrack.vts.extra.AppPreferences;
import com.taltator.flitrack.vts.models.LiveTrackingItem;
import com.taltator.flitrack.vts.reports.AlertReport;
import com.taltator.flitrack.vts.main.playback.PlaybackActivity;
import com.taltator.mytrack.vts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The single-vehicle screen as the live map opens it, against the stand-in's demo vehicles. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class SingleVehicleActivityTest {
    /**
     * Application context used to build intents, fetch the preferences and reach the
     * ConnectivityManager shadow in goOffline.
     */
    private final Context app = ApplicationProvider.getApplicationContext();
    /**
     * Set in logIn after the login; tests write it to arrange a case and read it to check what the
     * screen saved.
     */
    private AppPreferences prefs;

    @Before
    public void logIn() throws Exception {
        // The server is started before logging in, and the preferences are fetched only after both
        // steps.
        StandInServer.start();
        StandInServer.logIn("demo", "demo123");
        prefs = AppPreferences.getInstance(app);
    }

    @After
    public void resetSchedulers() {
        // RxJavaPlugins holds process-wide hooks; without reset, the TestScheduler installed by
        // the marker test would stay the computation scheduler for later tests, and their timed
        // work would run only when that clock is advanced.
        RxJavaPlugins.reset();
    }

    /** Opens the vehicle as a tap on its live map marker does, once its first data is shown. */
    private SingleVehicleActivity open(int vehicleId, String number) throws Exception {
        // The item carries what the live map hands over; its position of 28.6, 77.2 fits the
        // coordinate patterns the links test expects.
        LiveTrackingItem item = new LiveTrackingItem();
        item.setVehicleId(vehicleId);
        item.setVehicleNumber(number);
        item.setLat(28.6);
        item.setLon(77.2);
        Intent intent = new Intent(app, SingleVehicleActivity.class).putExtra("openTooltipModel", item);
        // setup() takes the activity through create, start and resume, and idleUntil then waits
        // for the map, at least one marker and a filled vehicle number, so every test begins after
        // the first tooltip data has been drawn.
        SingleVehicleActivity screen = Robolectric.buildActivity(SingleVehicleActivity.class, intent).setup().get();
        StandInServer.idleUntil(() -> screen.getMapView() != null && !overlays(screen, Marker.class).isEmpty()
                && !text(screen, R.id.tv_vehicle_no).isEmpty());
        return screen;
    }

    /**
     * Keeps the map's overlay order, so get(0) is the first overlay of that type; the list is
     * empty when there is none.
     */
    private static <T> List<T> overlays(SingleVehicleActivity screen, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Overlay overlay : screen.getMapView().getOverlays()) {
            if (type.isInstance(overlay)) {
                found.add(type.cast(overlay));
            }
        }
        return found;
    }

    private static String text(SingleVehicleActivity screen, int id) {
        // The id must name a TextView in the activity's layout, or the cast or the getText call
        // fails.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static long count(String method) {
        // Counts every recorded call with exactly this name; tests take it as a baseline and
        // expect it to grow by a set amount, not to reach a fixed total.
        return StandInServer.calls().stream().filter(method::equals).count();
    }

    private static Intent started(SingleVehicleActivity screen) {
        // getNextStartedActivity removes the intent it returns, so each call yields the next one
        // started; it returns null when none is left, which the null checks in the links test rely
        // on.
        return shadowOf(screen).getNextStartedActivity();
    }

    private void goOffline() {
        // With no active network info, the activity finds no connection, which the settings test
        // uses to reach the logged-out path.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void opensOnTheVehicleWithItsTooltipRefreshedOnTheTimer() throws Exception {
        // With IGNITION as the port setting, the screen is expected to list one extra data row
        // whose value reads ON.
        prefs.setPortInfo("IGNITION");
        SingleVehicleActivity screen = open(1, "DL01AB1234");

        assertEquals("DL01AB1234", screen.getTitle().toString());
        // The subtitle must be a timestamp shaped like dd-MM-yyyy HH:mm:ss, whatever its value.
        assertTrue(screen.getSupportActionBar().getSubtitle().toString().matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        // the marker stands at the fix the tooltip shows (the stand-in's car moves on at every call)
        Marker marker = overlays(screen, Marker.class).get(0);
        // The expected link is built from the marker's own position, so the check holds wherever
        // the car has moved; the doubles are joined by their default string form.
        screen.findViewById(R.id.btn_google_map_route).performClick();
        assertEquals("http://maps.google.com/maps?daddr=" + marker.getPosition().getLatitude() + ","
                + marker.getPosition().getLongitude(), started(screen).getData().toString());
        assertEquals("DL01AB1234", text(screen, R.id.tv_vehicle_no));
        assertEquals("Connaught Place, New Delhi", text(screen, R.id.address));
        assertEquals(screen.getString(R.string.poi) + ": Palika Bazaar", text(screen, R.id.ttPOI));
        assertEquals("42 km/h", text(screen, R.id.ttSpeed));
        assertEquals("12045 km", text(screen, R.id.ttOdometer));
        assertEquals("32 L", text(screen, R.id.ttFuel));
        assertEquals("01:05", text(screen, R.id.tvTotalDuration));
        assertEquals("18.4 km", text(screen, R.id.tvTotalDistance));
        assertEquals("R. Kumar", text(screen, R.id.tvDriverName));
        // The percentage text has two spaces before the sign, and the check matches it exactly.
        assertEquals("87  %", text(screen, R.id.tv_percentage));
        assertEquals(" : 31-12-2027", text(screen, R.id.tv_vehicle_licence_expire));
        LinearLayout ports = screen.findViewById(R.id.additional_data);
        assertEquals(1, ports.getChildCount());
        assertEquals("ON", ((TextView) ((LinearLayout) ports.getChildAt(0)).getChildAt(1)).getText().toString());
        // the user has the temperature feature (1611): the car's temperature port is listed
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lay_temperature).getVisibility());
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.rv_temperature)).getAdapter().getItemCount());

        // Baseline of tooltip requests before ten seconds of main-looper time pass; the wait below
        // succeeds only when the count is exactly one higher, so the refresh timer must fire once
        // in that span.
        long asked = count("getToolTipData");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        StandInServer.idleUntil(() -> count("getToolTipData") == asked + 1);
    }

    @Test
    public void aStoppedVehicleShowsSinceWhenAndHidesWhatItHasNot() throws Exception {
        SingleVehicleActivity screen = open(3, "DL03EF9012");

        // Vehicle 3 is stopped: its stop time is shown, while its fuel panel and licence panel are
        // hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvStopSinceValue).getVisibility());
        assertEquals("13-05-2024 05:00:00", text(screen, R.id.tvStopSinceValue));
        assertEquals(View.GONE, screen.findViewById(R.id.panelFuel).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.panel_license_date).getVisibility());
        // no immobilize flag: the immobilize button stays off
        assertEquals(View.GONE, screen.findViewById(R.id.linear_ttSetting).getVisibility());
    }

    @Test
    public void theMarkerMovesAlongTheRouteToEachNewFixAndTheCameraFollowsOnlyWhileTracking() throws Exception {
        // With the TestScheduler as the computation scheduler, the marker's animation steps run
        // only when the clock is advanced, so each poll below moves time by 100 ms.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        SingleVehicleActivity screen = open(1, "DL01AB1234");
        IGeoPoint first = overlays(screen, Marker.class).get(0).getPosition();
        // Waits until the camera has reached the first fix, to within 1e-4 degrees, and then
        // records that center as the start.
        StandInServer.idleUntil(() -> Math.abs(screen.getMapView().getMapCenter().getLatitude() - first.getLatitude()) < 1e-4);
        IGeoPoint start = screen.getMapView().getMapCenter();

        // the next fix, 0.001 degrees on along the car's course of 45 degrees: the marker goes
        // there step by step, drawing the route, while the camera stays
        double lat = first.getLatitude() + 0.001 * Math.cos(Math.toRadians(45));
        // One degree of longitude shrinks with the cosine of latitude. For example, 0.001 × sin
        // 45° ≈ 0.000707 north; east, 0.000707 / cos 28.6139° ≈ 0.000707 / 0.878 ≈ 0.000805
        // degrees of longitude.
        double lon = first.getLongitude() + 0.001 * Math.sin(Math.toRadians(45)) / Math.cos(Math.toRadians(28.6139));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        StandInServer.idleUntil(() -> {
            clock.advanceTimeBy(100, TimeUnit.MILLISECONDS);
            List<Marker> markers = overlays(screen, Marker.class);
            // The animation is done when exactly one marker remains and its latitude matches the
            // new fix to 1e-9.
            return markers.size() == 1 && Math.abs(markers.get(0).getPosition().getLatitude() - lat) < 1e-9;
        });
        assertEquals(lon, overlays(screen, Marker.class).get(0).getPosition().getLongitude(), 1e-9);
        // turned to the heading it goes
        assertEquals(45, overlays(screen, Marker.class).get(0).getRotation(), 0.5);
        assertFalse(overlays(screen, Polyline.class).isEmpty());
        // Without follow mode the map center keeps the recorded start, to 1e-9.
        assertEquals(start.getLatitude(), screen.getMapView().getMapCenter().getLatitude(), 1e-9);

        // following the vehicle, the camera goes along to the fix after that
        screen.findViewById(R.id.btnFollowVehicle).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        StandInServer.idleUntil(() -> {
            clock.advanceTimeBy(100, TimeUnit.MILLISECONDS);
            // Each fix moves about 0.000707 degrees north, so passing lat + 0.0007 means the
            // marker reached the fix after the last one; the camera must then sit within 0.0004
            // degrees of it.
            return overlays(screen, Marker.class).get(0).getPosition().getLatitude() > lat + 0.0007;
        });
        StandInServer.idleUntil(() -> Math.abs(screen.getMapView().getMapCenter().getLatitude()
                - overlays(screen, Marker.class).get(0).getPosition().getLatitude()) < 0.0004);
    }

    @Test
    public void mapSettingsAreSentToTheServerAndShowOrHideGeofencesAndBattery() throws Exception {
        SingleVehicleActivity screen = open(1, "DL01AB1234");
        // Geofence polygons arrive after the first data, so the test waits for them before
        // checking that they are shown.
        StandInServer.idleUntil(() -> !overlays(screen, Polygon.class).isEmpty());
        assertTrue(overlays(screen, Polygon.class).get(0).isEnabled());

        shadowOf(screen).clickMenuItem(R.id.menu_setting);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        // The box mirrors the saved geofence preference, which is on at this point.
        assertTrue(((CheckBox) settings.findViewById(R.id.chkGeofenceValue)).isChecked());
        // Clicking the rows flips each setting: geofences go from shown to hidden, and battery
        // voltage is switched on.
        settings.findViewById(R.id.laySwitchGeofence).performClick();
        settings.findViewById(R.id.laySwitchBatteryVoltage).performClick();
        settings.findViewById(R.id.btnApplySetting).performClick();

        // Waits for both preferences to be saved; the requests then carry the values as the
        // strings "true" and "false".
        StandInServer.idleUntil(() -> !prefs.isGeofence() && prefs.isBatteryVoltage());
        assertFalse(settings.isShowing());
        assertEquals("false", StandInServer.lastRequest("setGeofenceTooltip").get("ShowGeofence"));
        assertEquals("true", StandInServer.lastRequest("setTooltip").get("BatteryVoltageTooltip"));
        assertEquals("true", StandInServer.lastRequest("setTooltip").get("BatteryPercentageTooltip"));
        assertFalse(overlays(screen, Polygon.class).get(0).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_voltage).getVisibility());

        // offline, applying ends the session instead
        goOffline();
        // Offline, applying the settings starts LoginActivity instead of sending them.
        shadowOf(screen).clickMenuItem(R.id.menu_setting);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btnApplySetting).performClick();
        assertEquals(LoginActivity.class.getName(), started(screen).getComponent().getClassName());
    }

    @Test
    public void theSpeedLimitIsCheckedWhileTrackingThenSavedAndTheSettingsSent() throws Exception {
        SingleVehicleActivity screen = open(1, "DL01AB1234");
        screen.findViewById(R.id.btnFollowVehicle).performClick();
        screen.findViewById(R.id.img_setting).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText speed = dialog.findViewById(R.id.et_over_speed);
        long sent = count("setTooltip");

        // Blank input is refused, and 201 is over the limit; both show a toast, keep the dialog
        // open and send no setTooltip request.
        speed.setText(" ");
        dialog.findViewById(R.id.btn_positive).performClick();
        assertEquals(screen.getString(R.string.please_enter_valid_speed), ShadowToast.getTextOfLatestToast());
        speed.setText("201");
        dialog.findViewById(R.id.btn_positive).performClick();
        assertEquals(screen.getString(R.string.overspeed_must_be_smaller_than_200), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(sent, count("setTooltip"));

        // 200 is the highest accepted value: it is saved, closes the dialog and sends exactly one
        // setTooltip request.
        speed.setText("200");
        dialog.findViewById(R.id.btn_positive).performClick();
        assertEquals(200, prefs.getOverSpeed());
        assertFalse(dialog.isShowing());
        StandInServer.idleUntil(() -> count("setTooltip") == sent + 1);
        // Saving the speed also sends the geofence setting, still on, as "true".
        assertEquals("true", StandInServer.lastRequest("setGeofenceTooltip").get("ShowGeofence"));
    }

    @Test
    public void aPickedMapTypeIsSavedOnApplyAndNotOnCancel() throws Exception {
        // Loads the map providers, so the type list shows two rows.
        new AppHelper(app).loadDefaultMapProvider();
        SingleVehicleActivity screen = open(1, "DL01AB1234");
        View panel = screen.findViewById(R.id.layLiveTrackingMapFilter);
        RecyclerView types = screen.findViewById(R.id.rvMapType);

        screen.findViewById(R.id.btnMapType).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        StandInServer.idleUntil(() -> types.getChildCount() == 2);
        // Picking the second row and applying saves position 2; picking the first row and
        // cancelling leaves that 2 unchanged.
        types.getChildAt(1).performClick();
        screen.findViewById(R.id.btnApplyMapType).performClick();
        assertEquals(2, prefs.getMapTypePosition());
        assertEquals(View.GONE, panel.getVisibility());

        screen.findViewById(R.id.btnMapType).performClick();
        StandInServer.idleUntil(() -> types.getChildCount() == 2);
        types.getChildAt(0).performClick();
        screen.findViewById(R.id.btnCancelMapType).performClick();
        assertEquals(2, prefs.getMapTypePosition());
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void aTripIsSavedWithItsPickedDateAndPrefillsTheNextOne() throws Exception {
        SingleVehicleActivity screen = open(1, "DL01AB1234");
        screen.findViewById(R.id.iv_add_trip).performClick();
        // The trip dialog is built asynchronously, so the test waits for an AlertDialog that has a
        // description field.
        StandInServer.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.ed_description) != null);
        AlertDialog trip = (AlertDialog) ShadowDialog.getLatestDialog();

        trip.findViewById(R.id.tv_date_time).performClick();
        shadowOf(getMainLooper()).idle();
        // The date picker is an androidx AlertDialog, a different class from the framework dialog
        // that holds the trip.
        androidx.appcompat.app.AlertDialog picker = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2024, Calendar.MARCH, 5);
        // Calendar.MARCH is month 2 counted from zero, so 5 March 2024 must show as "05-03-2024".
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(((TextView) trip.findViewById(R.id.tv_date_time)).getText().toString().startsWith("05-03-2024"));

        // nanoTime makes the description unique, so the prefill check below cannot pass on text
        // from an earlier trip.
        String description = "Delivery " + System.nanoTime();
        ((EditText) trip.findViewById(R.id.ed_description)).setText(description);
        trip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInServer.idleUntil(() -> screen.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(trip.isShowing());
        assertEquals("1", StandInServer.lastRequest("addTrip").get("VehicleId"));
        assertEquals(description, StandInServer.lastRequest("addTrip").get("Information"));
        Calendar saved = Calendar.getInstance();
        // Datetime is sent as epoch milliseconds in a string; read back in the default time zone,
        // it must fall on 5 March.
        saved.setTimeInMillis(Long.parseLong(StandInServer.lastRequest("addTrip").get("Datetime")));
        assertEquals(5, saved.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.MARCH, saved.get(Calendar.MONTH));

        screen.findViewById(R.id.iv_add_trip).performClick();
        // Waits for a new dialog distinct from the first one, whose fields must come prefilled
        // with the last trip's description and date.
        StandInServer.idleUntil(() -> ShadowDialog.getLatestDialog() != trip && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog next = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(description, ((EditText) next.findViewById(R.id.ed_description)).getText().toString());
        assertTrue(((TextView) next.findViewById(R.id.tv_date_time)).getText().toString().startsWith("05-03-2024"));
    }

    @Test
    public void theLinksOpenTheVehiclesScreensAndCalls() throws Exception {
        // The static module list is filled from the logged-in user's screen rights before the
        // screen opens.
        AppConstants.enabledModuleIds = new ArrayList<>(prefs.getScreenRights());
        SingleVehicleActivity screen = open(1, "DL01AB1234");
        screen.findViewById(R.id.panel_alert).performClick();
        Intent alerts = started(screen);
        assertEquals(AlertReport.class.getName(), alerts.getComponent().getClassName());
        assertEquals("1", alerts.getStringExtra("vehicleId"));

        screen.findViewById(R.id.btn_google_map_route).performClick();
        // The patterns accept any digits after 28.6 and 77.2, since the car's fix changes between
        // calls.
        assertTrue(started(screen).getData().toString().matches("http://maps.google.com/maps\\?daddr=28\\.6[0-9]*,77\\.2[0-9]*"));
        screen.findViewById(R.id.btn_google_map).performClick();
        assertTrue(started(screen).getData().toString().matches("http://maps.google.com/maps\\?q=loc:28\\.6[0-9]*,77\\.2[0-9]*"));

        screen.findViewById(R.id.panelStoppage).performClick();
        Intent stoppage = started(screen);
        assertEquals(RoutInfoReportsActivity.class.getName(), stoppage.getComponent().getClassName());
        assertEquals("stoppageSummary", stoppage.getStringExtra("ScreenName"));

        // two numbers: a choice, then the dialer
        screen.findViewById(R.id.panelDriverDetail).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the second list entry and confirming opens the dialer for the second number.
        choice.getListView().setItemChecked(1, true);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent dial = started(screen);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9810000002", dial.getData().toString());
        screen.findViewById(R.id.panelDriver).performClick();
        assertEquals(DriverActivity.class.getName(), started(screen).getComponent().getClassName());

        screen.findViewById(R.id.panel_play_back).performClick();
        Intent playback = started(screen);
        assertEquals(PlaybackActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals(1, playback.getIntExtra("vehicleId", 0));
        screen.findViewById(R.id.panel_share).performClick();
        Intent share = started(screen);
        assertEquals(ShareLocationActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("Connaught Place, New Delhi", share.getStringExtra("location"));
        screen.findViewById(R.id.linear_ttSetting).performClick();
        Intent immobilize = started(screen);
        assertEquals(ImmobilizeActivity.class.getName(), immobilize.getComponent().getClassName());
        assertEquals("356938035643809", immobilize.getStringExtra("imeiNo"));

        // one number is dialled at once; no alert and no driver give messages instead
        SingleVehicleActivity second = open(2, "DL02CD5678");
        // Vehicle 2 has a single driver number, so the dialer opens with no choice shown.
        second.findViewById(R.id.panelDriverDetail).performClick();
        assertEquals("tel:9810000003", started(second).getData().toString());
        second.findViewById(R.id.panel_alert).performClick();
        assertEquals(second.getString(R.string.no_alert_is_available), ShadowToast.getTextOfLatestToast());
        // A toast is shown in place of the alert report, and no activity is started.
        assertNull(started(second));
        SingleVehicleActivity third = open(3, "DL03EF9012");
        third.findViewById(R.id.panelDriverDetail).performClick();
        assertEquals(third.getString(R.string.driver_number_not_available), ShadowToast.getTextOfLatestToast());
        assertNull(started(third));
    }

    @Test
    public void geofencesComeFromTheCacheOrTheServerAndShowByThePreference() throws Exception {
        // none cached: asked for, drawn and cached
        SingleVehicleActivity screen = open(1, "DL01AB1234");
        StandInServer.idleUntil(() -> !overlays(screen, Polygon.class).isEmpty());
        // The fetched geofences are stored in the preferences, and the cache holds the "Depot"
        // fence.
        assertTrue(prefs.getGeofenceData().contains("Depot"));
        long asked = count("getGeofenceData");

        // cached: drawn from the cache, hidden as the preference says
        prefs.setGeofence(false);
        // Opening the same vehicle again must take the geofences from the cache: the request count
        // stays the same, and the polygon is drawn but disabled because the preference is off.
        SingleVehicleActivity again = open(1, "DL01AB1234");
        StandInServer.idleUntil(() -> !overlays(again, Polygon.class).isEmpty());
        assertEquals(asked, count("getGeofenceData"));
        assertFalse(overlays(again, Polygon.class).get(0).isEnabled());
    }
}
