/*
 * Hosts the signed-in part of the app: a sliding drawer built from the module ids the user is
 * granted, and a frame_container that showScreen fills with fragments or leaves alone while it
 * launches another activity. onCreate restores the granted ids from preferences, runs populateMenu
 * and initLabels, then loadDrawerItems and a start screen; when opened from a notification it
 * instead logs in again and rebuilds the menu from the response. Drawer clicks map a localized
 * title to a screen constant and hand it to showScreen, which looks up, reuses or replaces the
 * fragment tagged with that constant. AppConstants.moduleTitles, AppConstants.enabledModuleIds,
 * the preferences store and the static instance are shared with other classes. The activity also
 * runs logout and password change, offers flexible in-app updates, and starts or stops
 * ParkingService whenever the selected parking rows change.
 */
package com.taltator.flitrack.vts.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Group;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.remote.api.ApiResponse;
import app.remote.api.ApiResult;
import app.remote.api.AppState;
import app.media.picker.ApiCallback;
import app.tracking.core.data.report.geofence.GeofenceTripReport;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.taltator.flitrack.vts.adapters.DrawerAdapter;
import com.taltator.flitrack.vts.extra.ForegroundBackgroundListener;
import com.taltator.flitrack.vts.extra.AppConstants;
import com.taltator.flitrack.vts.extra.LocaleHelper;
import com.taltator.flitrack.vts.extra.LocateMeViewModel;
import com.taltator.flitrack.vts.extra.AppHelper;
import com.taltator.flitrack.vts.fragments.LiveTrackingFragment;
import com.taltator.flitrack.vts.fragments.ReportsHome;
import com.taltator.flitrack.vts.fragments.VehicleStatusFragment;
import com.taltator.flitrack.vts.fragments.WeaponTracking;
import com.taltator.flitrack.vts.fragments.NearbyVehiclesFragment;
import com.taltator.flitrack.vts.fragments.DashboardFragment;
import com.taltator.flitrack.vts.fragments.ParkingFragment;
import com.taltator.flitrack.vts.main.parkingmode.ParkingService;
import com.taltator.flitrack.vts.masterreport.patrolman.MasterPatrolManSummary;
import com.taltator.flitrack.vts.masterreport.railwayemployee.MasterRailwayEmployeeSummary;
import com.taltator.flitrack.vts.masterreport.temprature.TemperatureReport;
import com.taltator.flitrack.vts.models.DrawerItem;
import com.taltator.flitrack.vts.models.GeofenceDataBean;
import com.taltator.flitrack.vts.models.LoginDetail;
import com.taltator.flitrack.vts.reports.AlertReport;
import com.taltator.flitrack.vts.reports.DailyTravelDetail;
import com.taltator.flitrack.vts.reports.RfIdReport;
import com.taltator.flitrack.vts.reports.announcement.AnnouncementDetail;
import com.taltator.flitrack.vts.reports.digitalport.DigitalPortSummary;
import com.taltator.flitrack.vts.reports.FuelGraph;
import com.taltator.flitrack.vts.reports.expiry.ExpiryLogReport;
import com.taltator.flitrack.vts.reports.fuel.EstimatedFuel;
import com.taltator.flitrack.vts.reports.stoppage.StoppageSummary;
import com.taltator.flitrack.vts.reports.travel.TravelSummary;
import com.taltator.flitrack.vts.roomdatabase.entity.Detail;
import com.taltator.flitrack.vts.widgets.PasswordEditText;
import com.taltator.flitrack.vts.widgets.BaseActivity;
import com.taltator.mytrack.vts.R;

import com.google.gson.GsonBuilder;
import com.yarolegovich.slidingrootnav.SlidingRootNav;
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the drawer, the toolbar and the fragment container; it listens for clicks on
 * its own views, for drawer item clicks and for in-app update install states.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, DrawerAdapter.OnDrawerItemClickListener,
        InstallStateUpdatedListener {
    private ActionBar actionBar;
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    private DrawerAdapter drawerAdapter;
    /**
     * Localized drawer labels, all null until initLabels runs. getDrawerIcon and onDrawerItemClick
     * compare titles against them with equals, so a title matches nothing until they are set, and
     * a language change needs initLabels to run again.
     */
    String DASHBOARD, VEHICLE_STATUS, LIVE_TRACKING,
            TRAVEL_SUMMARY, STOPPAGE_SUMMARY, DAILY_TRAVEL_DETAIL,
            ALERT, DISTANCE_SUMMARY, SUPPORT, GPS_DEVICE, SYSTEM_LOG,
            DEVICE_SETTINGS, SETTINGS, PRIVACY_POLICY, TEMPERATURE_REPORT,
            WEAPON_TRACKING, RF_ID_REPORT, LOG_OUT, REPORT_HOME,
            NEAR_BY_VEHICLE, DIGITAL_PORT_SUMMARY, FUEL_GRAPH, TAG_LINE,
            PATROL_MAN_REPORT, RAILWAY_EMPLOYEE_REPORT, GEOFENCE_TRIP, EXPIRY_LOG_REPORT, ANNOUNCEMENT_DETAIL,
            MACHINE_SUMMARY, ESTIMATED_FUEL;
    /**
     * Fragment most recently built by showScreen, showHomeFragment or a drawer click; it is the
     * one committed to frame_container.
     */
    private Fragment currentFragment;
    private TextView welcomeText;
    private FrameLayout frameContainer;
    private AppUpdateManager appUpdateManager;
    private FragmentManager fragmentManager;
    /**
     * Holds only the parking-count query started in logout, so that onDestroy can dispose it.
     */
    private Disposable subscription;
    private String packageName, tollFreeNumber;
    /**
     * backNavigation decides what the toolbar's navigation button does; the other two come from
     * launch intent extras and steer the start screen.
     */
    private boolean backNavigation, openFromNotificationBar, openExpiryLogReport;
    /**
     * Tag of the last screen passed to showScreen, set even when that screen opens an activity;
     * onActivityResult reads it to decide whether to rebuild live tracking.
     */
    public String currentScreen;
    private AppCompatDialog logoutDialog, changePasswordDialog;
    private Context context;
    private PasswordEditText oldPassword, newPassword, retypePassword;
    private View dashboardOverlay;
    /**
     * True for two seconds after a first back press on the root screen; a second press inside that
     * window exits.
     */
    private boolean backPressedOnce;
    /**
     * Screen tag chosen by showHomeFragment, either the saved start-up module or the first enabled
     * one.
     */
    private String defaultScreen;
    /**
     * Sliding menu created in onCreate; its open or closed state decides whether back and
     * navigation clicks close the menu or do something else.
     */
    private SlidingRootNav drawerHelper;
    private boolean openFromExpiryIntent;
    private LocateMeViewModel viewModel;
    private CardView card;
    private Intent dialIntent;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before the first
     * onCreate and after destruction.
     */
    @SuppressLint("StaticFieldLeak")
    public static MainActivity instance;

    /**
     * Bound by ButterKnife in onCreate; the update snackbar is anchored to it.
     */
    @BindView(R.id.containerMain)
    ViewGroup containerMain;

    /**
     * Returns the live activity or null; callers must check for null.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Language code last reported by the change-password response; starts as "en" and decides
     * whether a localized server message is shown.
     */
    private String serverLanguage = "en";


    /**
     * Does nothing when no view has focus, because a window token is needed to hide the soft
     * keyboard.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Local sign-out: it dismisses the dialog, stops parking tracking, clears preferences and
     * notifications, restores the device language, drops the Firebase instance id, then opens the
     * login screen.
     */
    private void logout() {

        if (logoutDialog != null) {
            logoutDialog.dismiss();
        }

        // The service flag is read before resetPreferences runs below, so a running ParkingService
        // is still stopped.
        if (getPreferences().isServiceStatus()) {
            stopParkingService();
        }

        // Runs the parking-count query on the io scheduler, off the main thread; the result is not
        // read.
        subscription = Observable.fromCallable(this::getParkingCount).subscribeOn(Schedulers.io()).subscribe();

        getPreferences().resetPreferences();

        // Removes every notification this app has posted, so nothing from the old session stays
        // visible.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        try {
            // Resources.getSystem() gives the device configuration rather than the app's own, so
            // this brings the UI back to the device language; any failure is only printed.
            String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
            new LocaleHelper().setLocale(context, lang);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // deleteInstanceId blocks on network IO, so it runs on the io scheduler and logout
            // does not wait for it.
            Completable.fromAction(this::deleteInstanceId).subscribeOn(Schedulers.io()).subscribe();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Finishing first keeps this activity off the back stack, so back from the login screen
        // does not return here.
        MainActivity.this.finish();
        MainActivity.this.startActivity(new Intent(context, LoginActivity.class));
    }

    /**
     * Hides the keyboard through the old-password field before closing; the field must already
     * exist, which showChangePasswordDialog ensures.
     */
    private void onChangePasswordCancel(View view) {
        AppHelper.hideKeyboard(context, oldPassword);
        changePasswordDialog.dismiss();
    }

    private void onChangePasswordApply(View view) {
        validateAndChangePassword();
    }

    /**
     * Offers the dialog only when an update is available and the flexible type is allowed; every
     * other availability state is logged and ignored.
     */
    private void handleUpdateInfo(AppUpdateInfo updateInfo) {
        Log.e("AppUpdate", "" + updateInfo.updateAvailability());
        if (updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            if (updateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                showUpdateDialog(updateInfo);
            }
        }

    }

    /**
     * Observer of the selected parking rows. A non-empty list is saved as id strings plus a JSON
     * array, the service flag is set and ParkingService is started. A null or empty list clears
     * the saved data and stops the service, but only when the flag was set. Example: rows with
     * object ids 5 and 9 store ids ["5","9"] and an array of two objects whose object_id, lat and
     * lon are strings and whose imei_no is taken as it is.
     */
    private void syncParkingDevices(List<Detail> devices) {
        if (devices != null && devices.size() > 0) {
            ArrayList<String> objectList = new ArrayList<>();
            JSONArray devicesArray = new JSONArray();
            try {
                for (Detail parkingDevice : devices) {
                    objectList.add(String.valueOf(parkingDevice.getObjectId()));
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("object_id", String.valueOf(parkingDevice.getObjectId()));
                    jsonObject.put("lat", String.valueOf(parkingDevice.getLat()));
                    jsonObject.put("lon", String.valueOf(parkingDevice.getLon()));
                    jsonObject.put("imei_no", parkingDevice.getImeiNo());
                    devicesArray.put(jsonObject);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Ids, JSON and flag are saved before the service starts.
            getPreferences().setParkingObjectIds(objectList);
            getPreferences().setParkingObjectData(devicesArray.toString());
            getPreferences().setServiceStatus(true);
            // Runs on every non-empty emission, so a service already running receives another
            // start request.
            startParkingService();
        } else {
            // Guarded by the flag, so repeated empty emissions do no work once the service is off.
            if (getPreferences().isServiceStatus()) {
                getPreferences().setParkingObjectIds(new ArrayList<>());
                getPreferences().setParkingObjectData(null);
                stopParkingService();
                getPreferences().setServiceStatus(false);
            }
        }
    }

    /**
     * Maps a drawer title to an icon by first match against the label fields. A title that matches
     * none of them, such as ANNOUNCEMENT_DETAIL, keeps the dashboard icon.
     */
    private int getDrawerIcon(String item) {
        int icon = R.drawable.dashboard;

        if (item.equals(DASHBOARD)) {
            icon = R.drawable.dashboard;
        } else if (item.equals(LIVE_TRACKING)) {
            icon = R.drawable.live_tracking;
        } else if (item.equals(VEHICLE_STATUS)) {
            icon = R.drawable.status;
        } else if (item.equals(TRAVEL_SUMMARY)) {
            icon = R.drawable.travel_summary;
        } else if (item.equals(DAILY_TRAVEL_DETAIL)) {
            icon = R.drawable.daily_travel_detail;
        } else if (item.equals(STOPPAGE_SUMMARY)) {
            icon = R.drawable.stopage_summary;
        } else if (item.equals(ALERT)) {
            icon = R.drawable.drawer_alert;
        } else if (item.equals(DISTANCE_SUMMARY)) {
            icon = R.drawable.distance_summary;
        } else if (item.equals(SUPPORT)) {
            icon = R.drawable.support;
        } else if (item.equals(GPS_DEVICE)) {
            icon = R.drawable.gps_device;
        } else if (item.equals(SYSTEM_LOG)) {
            icon = R.drawable.system_log;
        } else if (item.equals(SETTINGS)) {
            icon = R.drawable.setting_drawer;
        } else if (item.equals(DEVICE_SETTINGS)) {
            icon = R.drawable.device_config;
        } else if (item.equals(PRIVACY_POLICY)) {
            icon = R.drawable.privacy_policy;
        } else if (item.equals(WEAPON_TRACKING)) {
            icon = R.drawable.live_tracking;
        } else if (item.equals(RF_ID_REPORT)) {
            icon = R.drawable.rfid_report;
        } else if (item.equals(TEMPERATURE_REPORT)) {
            icon = R.drawable.temprature_report;
        } else if (item.equals(FUEL_GRAPH)) {
            icon = R.drawable.fuel_drawer;
        } else if (item.equals(LOG_OUT)) {
            icon = R.drawable.logout;
        } else if (item.equals(NEAR_BY_VEHICLE)) {
            icon = R.drawable.nearby_vehicles;
        } else if (item.equals(REPORT_HOME)) {
            icon = R.drawable.reports;
        } else if (item.equals(DIGITAL_PORT_SUMMARY)) {
            icon = R.drawable.digital_port;
        } else if (item.contains("2.6.49")) {
            icon = R.drawable.bg_transparent;
        } else if (item.equals(MACHINE_SUMMARY)) {
            icon = R.drawable.daily_travel_detail;
        } else if (item.equals(PATROL_MAN_REPORT)) {
            icon = R.drawable.drawer_petrolman;
        } else if (item.equals(RAILWAY_EMPLOYEE_REPORT)) {
            icon = R.drawable.drawer_rail_employee;
        } else if (item.equals(GEOFENCE_TRIP)) {
            icon = R.drawable.drawer_geofence_trip;
        } else if (item.equals(EXPIRY_LOG_REPORT)) {
            icon = R.drawable.ic_vehicle_expiry;
        } else if (item.equals(ESTIMATED_FUEL)) {
            icon = R.drawable.ic_estimate_fuel;
        }

        return icon;

    }

    /**
     * Count from the parking DAO; it blocks, so callers run it off the main thread as logout does.
     */
    private Integer getParkingCount() {
        return getDatabase().parkingDao().getParkingCount();
    }

    private void onLogoutCancel(View view) {
        logoutDialog.dismiss();
    }

    /**
     * Needs network. The server logout is only queued, and the local logout runs straight away
     * without waiting for a reply; offline, only a toast is shown and the dialog stays open.
     */
    private void onLogoutConfirm(View view) {
        if (isNetworkAvailable()) {
            doLogoutRequest();
            logout();
        } else {
            showToast(getString(R.string.no_internet));
        }
    }

    /**
     * Posted two seconds after the first back press, which closes the exit window.
     */
    private void resetBackPressed() {
        backPressedOnce = false;
    }

    /**
     * Drag listener of the sliding menu. The library reports progress from 0 for closed to 1 for
     * open, so the card corners grow from 0 to 100; at half open, 0.5 gives a radius of 50.
     */
    private void setCardRadius(float expandCollapse) {
        card.setRadius(100 * expandCollapse);
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed.
     */
    private void dialTollFree(View view) {
        tollFreeNumber = "1800-555-0199";
        dialIntent = new Intent(Intent.ACTION_DIAL);
        dialIntent.setData(Uri.parse("tel:" + tollFreeNumber));
        startActivity(dialIntent);
    }


    /**
     * In back mode the button acts as back; otherwise it toggles the drawer together with the
     * dashboard overlay. The keyboard is hidden in both cases.
     */
    private void onNavigationClick(View view) {
        if (backNavigation) {
            onBackPressed();
        } else {
            if (drawerHelper.isMenuClosed())
                showDashboardOverlay();
            else hideDashboardOverlay();
        }
        hideKeyboard();
    }


    /**
     * Called from onResume, so a download that finished while the app was in the background still
     * brings up the install snackbar.
     */
    private void handleUpdateState(AppUpdateInfo updateInfo) {
        if (updateInfo.installStatus() == InstallStatus.DOWNLOADED)
            showUpdateSnackbar();
    }


    /**
     * Installs the downloaded update; the listener is removed because no further install states
     * are needed.
     */
    private void completeUpdate(View view) {
        appUpdateManager.completeUpdate();
        appUpdateManager.unregisterListener(this);
    }

    /**
     * Starts the flexible flow with request code 1001 and registers for install states, so
     * onStateUpdate sees DOWNLOADED. If starting throws, the listener is removed again. With null
     * info nothing happens and the dialog stays open.
     */
    private void startUpdateFlow(AppUpdateInfo updateInfo, DialogInterface dialog, int which) {
        if (updateInfo != null) {
            try {
                appUpdateManager.startUpdateFlowForResult(updateInfo, AppUpdateType.FLEXIBLE, this, 1001);
                appUpdateManager.registerListener(this);
            } catch (Exception e) {
                e.printStackTrace();
                appUpdateManager.unregisterListener(this);
            }
            dialog.dismiss();
        }

    }

    /**
     * Sends the logout event with the stored device id and FCM token. Both callbacks are empty, so
     * the outcome is ignored, and an exception while building the call is only printed.
     */
    private void doLogoutRequest() {
        try {
            getApiService().registerDeviceToken("doLogout", getPreferences().getDeviceId(), "VTS",
                    getPreferences().getFcmToken(), "Logout", "0", "Overview",
                    0, getPreferences().getSubAction()).enqueue(new Callback<ApiResult>() {
                @Override
                public void onResponse(Call<ApiResult> call, Response<ApiResult> response) {

                }

                @Override
                public void onFailure(Call<ApiResult> call, Throwable throwable) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses an indefinite duration, so the snackbar stays until the user taps install, which calls
     * completeUpdate.
     */
    private void showUpdateSnackbar() {

        Snackbar snackbar = Snackbar
                .make(containerMain, getString(R.string.update_app_download), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(getString(R.string.install), this::completeUpdate);
        snackbar.setActionTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.ActionBar));
        snackbar.show();
    }

    /**
     * Picks the drawer titles by the stored package name. Some package names use a fixed resource
     * array, others build the list from enabled modules, and one switches to a special array when
     * the vendor code is 100.
     */
    private void loadDrawerItems() {
        String[] items;
        switch (packageName) {
            case "com.taltator.weapon.vts":
                items = getResources().getStringArray(R.array.drawer_weapon);
                break;
            case "com.taltator.tracknsync.vts":
                items = getVersionDrawerItems();
                break;
            case "com.taltator.routeinfotechtrackingsolution.vts":
                items = getReportDrawerItems();
                break;
            case "com.taltator.gpsdeskretail.vts":
                items = getResources().getStringArray(R.array.drawer_gps_desk_retail);
                break;
            case "com.taltator.tracknovate.vts": {
                if (getPreferences().getVendorCode() == 100)
                    items = getResources().getStringArray(R.array.drawer_vender_special_group);
                else items = getDefaultDrawerItems();
                break;
            }
            case "com.taltator.findme.vts":
                items = getResources().getStringArray(R.array.drawer_findme);
                break;
            default:
                items = getDefaultDrawerItems();
                setDrawerItems(items);
                break;
        }
        setDrawerItems(items);
    }


    /**
     * Sends the old and new password with a progress indicator, which both callbacks hide again.
     * On SUCCESS the user is signed out as in logout and sent to the login screen; otherwise the
     * server message, or its localized form, is shown.
     */
    private void changePassword(String lastPass, String newPass) {
        try {
            showProgress(true);

            getApiService().changePassword("changePassword", getPreferences().getUserId(),
                    getPreferences().getUserName(), lastPass, newPass,
                    "Update", "0", "Detail",
                    getPreferences().getUserId(), getPreferences().getSubAction()).enqueue(new Callback<ApiResult>() {
                @Override
                public void onResponse(Call<ApiResult> call, Response<ApiResult> response) {
                    showProgress(false);
                    try {

                        ApiResult apiResult = response.body();
                        String msg;
                        if (apiResult != null) {
                            // Kept only when the server sends a language, so a missing value
                            // leaves the previous one in place.
                            if (apiResult.language != null) {
                                serverLanguage = apiResult.language;
                            }

                            // Compared case-sensitively here, unlike the login status check. A
                            // null result throws and falls to the catch below, which shows
                            // "error".
                            if (apiResult.result.equals("SUCCESS")) {
                                if (changePasswordDialog != null && changePasswordDialog.isShowing()) {
                                    changePasswordDialog.dismiss();
                                }

                                try {
                                    String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
                                    new LocaleHelper().setLocale(context, lang);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // As in logout, the parking service stops before the clear.
                                if (getPreferences().isServiceStatus()) {
                                    stopParkingService();
                                }
                                getPreferences().resetPreferences();
                                finish();
                                openActivity(LoginActivity.class);
                                msg = getString(R.string.password_change_successfully);


                            } else {
                                msg = apiResult.message;
                                // localizedMessage replaces message only when AppHelper.hasLocale
                                // accepts serverLanguage and the localized text is non-null;
                                // otherwise the plain message is shown.
                                if (AppHelper.hasLocale(serverLanguage)) {
                                    if (apiResult.localizedMessage != null) {
                                        msg = apiResult.localizedMessage;
                                    }
                                }
                            }
                        } else {
                            // A null body, for example from an error HTTP status, falls back to
                            // the generic server error text.
                            msg = getString(R.string.oops_something_wrong_server);
                        }
                        showToast(msg);

                    } catch (Exception e) {
                        showToast("error");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ApiResult> call, Throwable throwable) {
                    // Network or parsing failures land here; the progress indicator is hidden
                    // before the error toast.
                    showProgress(false);
                    showToast(getString(R.string.oops_something_wrong_server));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * OK hands the update info to startUpdateFlow and Cancel only closes the dialog, so the offer
     * comes back on the next onCreate.
     */
    private void showUpdateDialog(AppUpdateInfo updateInfo) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this, R.style.MyDialogStyle);
        builder.setTitle(getString(R.string.new_version_title));
        builder.setMessage(getString(R.string.new_version_message));
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    startUpdateFlow(updateInfo, dialog, which);
                }
        );
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Wraps each title with its icon in the order given and replaces the adapter's items;
     * getDrawerIcon needs initLabels to have run for the icons to match.
     */
    public void setDrawerItems(String[] items) {

        ArrayList<DrawerItem> drawerItems = new ArrayList<>();
        for (String item : items) {
            DrawerItem drawerItem = new DrawerItem(item, getDrawerIcon(item));
            drawerItems.add(drawerItem);
        }
        drawerAdapter.setItems(drawerItems);
    }


    /**
     * Without network at creation, appUpdateManager stays null for the activity's life, and
     * onResume skips the update check.
     */
    private void initAppUpdate() {
        if (isNetworkAvailable()) {
            appUpdateManager = AppUpdateManagerFactory.create(this);
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(this::handleUpdateInfo);
        }
    }

    /**
     * From Android O on, a service started from the background must be started as a foreground
     * service, hence the version check.
     */
    private void startParkingService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, ParkingService.class));
        } else {
            startService(new Intent(this, ParkingService.class));
        }
    }

    /**
     * A blocking call, so it is only run on a background scheduler; an IOException is printed and
     * ignored.
     */
    private void deleteInstanceId() {
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops ParkingService with an explicit intent; the service flag in preferences is handled by
     * the callers.
     */
    private void stopParkingService() {
        stopService(new Intent(this, ParkingService.class));
    }

    /**
     * Logs in again with stored credentials when opened from a notification and rebuilds the menu
     * from the reply. The request runs on io and the result comes back on the main thread, and any
     * stream error shows a server error.
     */
    private void login() {

        getApiService().login("doLogin",
                getPreferences().getUserName(), getPreferences().getPassword(),
                getPreferences().getFcmToken(), getPreferences().getDeviceId(), "2.6.49",
                "com.taltator.mytrack.vts", "android", false, false, null,
                null, null, 0, null, "16", AppHelper.getDeviceInfo())
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new Observer<ApiResponse<ArrayList<LoginDetail>>>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ApiResponse<ArrayList<LoginDetail>> value) {
                        if (value.getStatus().equalsIgnoreCase("SUCCESS")) {

                            // A SUCCESS status with an empty data list shows the server message
                            // and signs the user out, but only when online; in every case the
                            // method returns without building the menu.
                            if (value.getData().size() == 0) {

                                String msg = value.message;

                                showLongToast(msg);

                                if (isNetworkAvailable()) {
                                    doLogoutRequest();
                                    logout();
                                }
                                return;
                            }

                            LoginDetail data = value.getData().get(0);

                            // Labels must be set before loadDrawerItems, whose icon lookup
                            // compares against them. The granted ids are stored and copied into
                            // AppConstants before populateMenu and loadDrawerItems, which read
                            // them.
                            initLabels();
                            getPreferences().setScreenRights(data.getScreenInfo());
                            AppConstants.enabledModuleIds = data.getScreenInfo();
                            AppConstants.featureIds = data.getFeatureInfo();
                            populateMenu();
                            loadDrawerItems();
                            showHomeFragment();

                        } else {
                            showToast(getString(R.string.oops_something_wrong_server));
                        }

                    }

                    @Override
                    public void onError(Throwable t) {
                        showServerError();
                    }
                });
    }


    /**
     * The drawer labels in the current language.
     */
    private void initLabels() {
        // Read with getString on every call, so the labels follow the current locale.
        DASHBOARD = getString(R.string.DASHBOARD);
        VEHICLE_STATUS = getString(R.string.VEHICLE_STATUS);
        LIVE_TRACKING = getString(R.string.LIVE_TRACKING);
        TRAVEL_SUMMARY = getString(R.string.TRAVEL_SUMMARY);
        STOPPAGE_SUMMARY = getString(R.string.STOPPAGE_SUMMARY);
        DAILY_TRAVEL_DETAIL = getString(R.string.DAILY_TRAVEL_DETAIL);
        ALERT = getString(R.string.ALERT);
        DISTANCE_SUMMARY = getString(R.string.DISTANCE_SUMMARY);
        SUPPORT = getString(R.string.SUPPORT);
        GPS_DEVICE = getString(R.string.GPS_DEVICE);
        SYSTEM_LOG = getString(R.string.SYSTEM_LOG);
        DEVICE_SETTINGS = getString(R.string.DEVICE_SETTINGS);
        SETTINGS = getString(R.string.SETTINGS);
        PRIVACY_POLICY = getString(R.string.PRIVACY_POLICY);
        TEMPERATURE_REPORT = getString(R.string.TEMPERATURE_REPORT);
        WEAPON_TRACKING = getString(R.string.WEAPON_TRACKING);
        RF_ID_REPORT = getString(R.string.RF_ID_REPORT);
        LOG_OUT = getString(R.string.LOG_OUT);
        REPORT_HOME = getString(R.string.REPORT_HOME);
        NEAR_BY_VEHICLE = getString(R.string.NEAR_BY_VEHICLE);
        DIGITAL_PORT_SUMMARY = getString(R.string.DIGITAL_PORT_SUMMARY);
        FUEL_GRAPH = getString(R.string.FUEL_GRAPH);
        TAG_LINE = getString(R.string.TAG_LINE);
        PATROL_MAN_REPORT = getString(R.string.PATROL_MAN_REPORT);
        RAILWAY_EMPLOYEE_REPORT = getString(R.string.RAILWAY_EMPLOYEE_REPORT);
        GEOFENCE_TRIP = getString(R.string.GEOFENCE_TRIP);
        EXPIRY_LOG_REPORT = getString(R.string.EXPIRY_LOG_REPORT);
        ANNOUNCEMENT_DETAIL = getString(R.string.ANNOUNCEMENT_DETAIL);
        MACHINE_SUMMARY = getString(R.string.MACHINE_SUMMARY);
        ESTIMATED_FUEL = getString(R.string.ESTIMATED_FUEL);
    }

    /**
     * The module of each screen, in drawer order.
     */
    private void populateMenu() {
        // Cleared first, so a second call starts from an empty map. Keys are module id strings
        // checked against AppConstants.enabledModuleIds, and values are screen tags that
        // showScreen understands.
        AppConstants.moduleTitles.clear();
        AppConstants.moduleTitles.put("1258", AppConstants.screenDashboard);
        AppConstants.moduleTitles.put("1475", AppConstants.screenLiveTracking);
        AppConstants.moduleTitles.put("1243", AppConstants.screenVehicleStatus);
        AppConstants.moduleTitles.put("1216", AppConstants.screenTravelSummary);
        AppConstants.moduleTitles.put("1218", AppConstants.screenDailyTravelDetail);
        AppConstants.moduleTitles.put("1217", AppConstants.screenStoppageSummary);
        AppConstants.moduleTitles.put("1212", AppConstants.screenAlert);
        AppConstants.moduleTitles.put("1780", AppConstants.screenGpsDevice);
        AppConstants.moduleTitles.put("1285", AppConstants.screenDigitalPort);
        AppConstants.moduleTitles.put("1290", AppConstants.screenFuelGraph);
        AppConstants.moduleTitles.put("1291", AppConstants.screenTemperatureReport);
        AppConstants.moduleTitles.put("1293", AppConstants.screenPatrolMan);
        AppConstants.moduleTitles.put("1294", AppConstants.screenRailwayEmployee);
        AppConstants.moduleTitles.put("1295", AppConstants.screenEstimatedFuel);
        AppConstants.moduleTitles.put("1296", AppConstants.screenGeofenceTrip);
        AppConstants.moduleTitles.put("1297", AppConstants.screenWeaponTracking);
        AppConstants.moduleTitles.put("1298", AppConstants.screenRfIdReport);
        AppConstants.moduleTitles.put("1299", AppConstants.screenMachineSummary);
    }

    /**
     * Closes the menu and hides the overlay together, so the two never get out of step.
     */
    private void hideDashboardOverlay() {
        drawerHelper.closeMenu();
        dashboardOverlay.setVisibility(View.GONE);
    }

    /**
     * The overlay is shown with the open menu; tapping it closes the menu through onClick.
     */
    private void showDashboardOverlay() {
        drawerHelper.openMenu();
        dashboardOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * The observer is bound to this activity's lifecycle, and each emission of selected rows goes
     * to syncParkingDevices.
     */
    private void observeGeofence() {
        getDatabase().parkingDao().getSelected().observe(this, this::syncParkingDevices);
    }


    /**
     * Walks moduleTitles and keeps the title of each enabled id, then adds the distance summary
     * when id 1228 is enabled and the fixed entries at the end. The LinkedHashSet keeps insertion
     * order and drops repeated titles. Example: enabled ids 1258 and 1212 give the two mapped
     * titles in map order, then announcement, vehicle expiry, settings and privacy policy.
     */
    public String[] getDefaultDrawerItems() {

        Set<String> moduleIds = AppConstants.moduleTitles.keySet();

        Set<String> drawerItems = new LinkedHashSet<>();
        try {
            for (String moduleId : moduleIds) {
                // If enabledModuleIds is null, the exception is caught below and whatever was
                // collected so far is returned, possibly an empty array.
                if (AppConstants.enabledModuleIds.contains(moduleId)) {
                    drawerItems.add(AppConstants.moduleTitles.get(moduleId));
                }
            }

            if (AppConstants.enabledModuleIds.contains("1228"))
                drawerItems.add(getString(R.string.DISTANCE_SUMMARY));


            drawerItems.add(getString(R.string.ANNOUNCEMENT_DETAIL));

            drawerItems.add(getString(R.string.vehicle_expiry));

            drawerItems.add(getString(R.string.SETTINGS));

            drawerItems.add(getString(R.string.PRIVACY_POLICY));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawerItems.toArray(new String[drawerItems.size()]);
    }


    /**
     * Like getDefaultDrawerItems but in a list, with a reports entry, a nearby-vehicle entry and a
     * log-out row. index records the position just after the title for id 1780, so that the entry
     * placed there afterwards can be swapped in front of it.
     */
    public String[] getReportDrawerItems() {
        Set<String> moduleIds = AppConstants.moduleTitles.keySet();

        ArrayList<String> drawerItems = new ArrayList<>();

        try {

            int index = -1;

            for (String moduleId : moduleIds) {
                if (AppConstants.enabledModuleIds.contains(moduleId)) {
                    drawerItems.add(AppConstants.moduleTitles.get(moduleId));
                    if (moduleId.equals("1780")) {
                        index = drawerItems.size();
                    }
                }
            }

            if (AppConstants.enabledModuleIds.contains("1228")
                    || AppConstants.enabledModuleIds.contains("1217")
                    || AppConstants.enabledModuleIds.contains("1475")
                    || AppConstants.enabledModuleIds.contains("1212")
                    || AppConstants.enabledModuleIds.contains("1243"))
                drawerItems.add(getString(R.string.reports));

            // Swaps only when something follows the id-1780 title. Example: [A, GPS], index 2,
            // then reports is added to give [A, GPS, Reports]; 2 < 3 swaps positions 2 and 1,
            // giving [A, Reports, GPS]. If another module title follows GPS, that title moves in
            // front of GPS instead.
            if (index != -1 && index < drawerItems.size()) {
                Collections.swap(drawerItems, index, index - 1);
            }

            if (AppConstants.enabledModuleIds.contains("1292"))
                drawerItems.add(getString(R.string.near_by_vehicle));


            drawerItems.add(getString(R.string.SETTINGS));

            drawerItems.add(getString(R.string.PRIVACY_POLICY));

            drawerItems.add(getString(R.string.log_out));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawerItems.toArray(new String[drawerItems.size()]);

    }


    /**
     * Same list as getDefaultDrawerItems without the announcement entry, with log out and a final
     * version row. The row holds the version string and today's date formatted day.month.year in
     * the default locale.
     */
    public String[] getVersionDrawerItems() {

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        String dateText = dateFormat.format(System.currentTimeMillis());

        Set<String> moduleIds = AppConstants.moduleTitles.keySet();

        Set<String> drawerItems = new LinkedHashSet<>();
        try {
            for (String moduleId : moduleIds) {
                if (AppConstants.enabledModuleIds.contains(moduleId)) {
                    drawerItems.add(AppConstants.moduleTitles.get(moduleId));
                }
            }

            if (AppConstants.enabledModuleIds.contains("1228"))
                drawerItems.add(getString(R.string.DISTANCE_SUMMARY));

            drawerItems.add(getString(R.string.vehicle_expiry));

            drawerItems.add(getString(R.string.SETTINGS));

            drawerItems.add(getString(R.string.PRIVACY_POLICY));

            drawerItems.add(getString(R.string.log_out));

            drawerItems.add("V".concat(" ").concat("2.6.49").concat(" | ").concat(dateText));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawerItems.toArray(new String[drawerItems.size()]);
    }

    /**
     * The action bar is hidden while the drawer is open and shown again when it closes.
     */
    public void setDrawerOpen(boolean open) {
        if (open)
            actionBar.hide();
        else actionBar.show();
    }


    /**
     * Needs network, otherwise the session is cleared. The clicked title is matched against the
     * labels in order; screen titles go to showScreen, while others open an activity, a dialog or
     * a fragment directly. Afterwards the subtitle is cleared and the menu closed.
     */
    @Override
    public void onDrawerItemClick(int position) {
        Fragment fragment;
        String itemTitle = drawerAdapter.getItem(position);

        // stays null for items that open an activity, a dialog or a fragment directly
        String screen = null;
        if (isNetworkAvailable()) {

            // Forces the project id to "16" and clears AppState.cachedValue only when the stored
            // id differs.
            if (!getPreferences().getProjectId().equals("16")) {
                getPreferences().setProjectId("16");
                AppState.cachedValue = null;
            }

            if (itemTitle.equals(DASHBOARD)) {
                screen = AppConstants.screenDashboard;
            } else if (itemTitle.equals(LIVE_TRACKING)) {
                screen = AppConstants.screenLiveTracking;
            } else if (itemTitle.equals(VEHICLE_STATUS)) {
                screen = AppConstants.screenVehicleStatus;
            } else if (itemTitle.equals(TRAVEL_SUMMARY)) {
                screen = AppConstants.screenTravelSummary;
            } else if (itemTitle.equals(DAILY_TRAVEL_DETAIL)) {
                screen = AppConstants.screenDailyTravelDetail;
            } else if (itemTitle.equals(STOPPAGE_SUMMARY)) {
                screen = AppConstants.screenStoppageSummary;
            } else if (itemTitle.equals(DISTANCE_SUMMARY)) {
                screen = AppConstants.screenDistanceSummary;
            } else if (itemTitle.equals(ALERT)) {
                openActivity(AlertReport.class);
            } else if (itemTitle.equals(SUPPORT)) {
                screen = AppConstants.screenSupport;
            } else if (itemTitle.equals(SYSTEM_LOG)) {
                screen = AppConstants.screenSystemLog;
            } else if (itemTitle.equals(GPS_DEVICE)) {
                screen = AppConstants.screenGpsDevice;
            } else if (itemTitle.equals(FUEL_GRAPH)) {
                screen = AppConstants.screenFuelGraph;
            } else if (itemTitle.equals(SETTINGS)) {
                // Request code 2224 comes back to onActivityResult, which rebuilds live tracking
                // if it is the current screen.
                startActivityForResult(new Intent(context, SettingActivity.class), 2224);
            } else if (itemTitle.equals(PRIVACY_POLICY)) {
                startActivity(new Intent(context, PrivacyPolicy.class));
            } else if (itemTitle.equals(WEAPON_TRACKING)) {
                // These fragments are committed without a tag, so showScreen's findFragmentByTag
                // does not find them later.
                fragment = new WeaponTracking();
                currentFragment = fragment;
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.frame_container, currentFragment);
                transaction.commit();
            } else if (itemTitle.equals(RF_ID_REPORT)) {
                fragment = new RfIdReport();
                currentFragment = fragment;
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.frame_container, currentFragment);
                transaction.commit();
            } else if (itemTitle.equals(TEMPERATURE_REPORT)) {
                screen = AppConstants.screenTemperatureReport;
            } else if (itemTitle.equals(REPORT_HOME)) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                fragment = new ReportsHome();
                transaction.replace(R.id.frame_container, fragment);
                transaction.commit();
            } else if (itemTitle.equals(NEAR_BY_VEHICLE)) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                fragment = new NearbyVehiclesFragment();
                transaction.replace(R.id.frame_container, fragment);
                transaction.commit();
            } else if (itemTitle.equals(MACHINE_SUMMARY)) {
                openActivity(MachineSummary.class);
            } else if (itemTitle.equals(LOG_OUT)) {
                showLogoutDialog();
            } else if (itemTitle.equals(DIGITAL_PORT_SUMMARY)) {
                screen = AppConstants.screenDigitalPort;
            } else if (itemTitle.equals(PATROL_MAN_REPORT)) {
                screen = AppConstants.screenPatrolMan;
            } else if (itemTitle.equals(RAILWAY_EMPLOYEE_REPORT)) {
                screen = AppConstants.screenRailwayEmployee;
            } else if (itemTitle.equals(ESTIMATED_FUEL)) {
                screen = AppConstants.screenEstimatedFuel;
            } else if (itemTitle.equals(GEOFENCE_TRIP)) {
                screen = AppConstants.screenGeofenceTrip;
            } else if (itemTitle.equals(EXPIRY_LOG_REPORT)) {
                screen = AppConstants.screenExpiryLog;
            } else if (itemTitle.equals(ANNOUNCEMENT_DETAIL)) {
                screen = AppConstants.screenAnnouncement;
            }
            // screen stays null for titles handled directly and for titles that match no label, so
            // showScreen is not called for them.
            if (screen != null) {
                showScreen(screen, null, false);
            }
            // Runs after showScreen, so the empty sub action that showScreen sets for vehicle
            // status is overwritten here with "From Tree".
            getPreferences().setSubAction("From Tree");
        } else {
            clearSession();
        }

        if (actionBar.getSubtitle() != null)
            actionBar.setSubtitle(null);
        hideDashboardOverlay();
    }

    /**
     * Builds a new non-cancelable dialog on each call and keeps it in logoutDialog, so logout can
     * dismiss it; only the two buttons close it.
     */
    public void showLogoutDialog() {
        logoutDialog = new AppCompatDialog(context, R.style.FullScreenDialogUpDownAnimation);

        // The window's own background is made transparent, so only the inflated layout is drawn.
        Objects.requireNonNull(logoutDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        View view = View.inflate(context, R.layout.dialog_disconnect, null);
        logoutDialog.setContentView(view);
        logoutDialog.setCancelable(false);

        TextView btnCancel = view.findViewById(R.id.btnCancel);
        TextView btnContinue = view.findViewById(R.id.btnApply);

        TextView tvTitle = view.findViewById(R.id.tvTitle);
        TextView tvSubTitle = view.findViewById(R.id.tvSubTitle);
        AppCompatImageView ivIcon = view.findViewById(R.id.ivIcon);

        ivIcon.setImageResource(R.drawable.ic_logout);
        tvTitle.setText(getString(R.string.log_out));
        tvSubTitle.setText(getString(R.string.are_you_sure_want_to_log_out));


        btnCancel.setOnClickListener(this::onLogoutCancel);

        btnContinue.setOnClickListener(this::onLogoutConfirm);

        logoutDialog.show();
    }


    /**
     * Install state listener registered in startUpdateFlow; only the DOWNLOADED state is acted on.
     */
    @Override
    public void onStateUpdate(InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateSnackbar();
        }
    }


    /**
     * 2224 is the settings screen: on RESULT_OK with live tracking current, showScreen builds a
     * fresh live tracking fragment. For the location settings check, resultCode < 0 is true for
     * RESULT_OK (-1) and false for RESULT_CANCELED (0).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2224) {
            if (resultCode == Activity.RESULT_OK) {
                if (currentScreen != null && currentScreen.equalsIgnoreCase(AppConstants.screenLiveTracking)) {
                    showScreen(AppConstants.screenLiveTracking, null, false);
                }
            }

        } else if (requestCode == AppConstants.requestCodeCheckSettings) {
            viewModel.locateMeHelper.setResultOk(resultCode < 0);
        }
    }

    /**
     * First closes an open drawer. Otherwise the system back runs when the fragment back stack has
     * entries or a press came within the last two seconds. Example: a press at 0 s shows the
     * toast, another at 1.5 s exits, but one at 2.5 s shows the toast again.
     */
    @Override
    public void onBackPressed() {
        setDrawerOpen(false);
        try {
            if (drawerHelper.isMenuOpened()) {
                hideDashboardOverlay();
            } else {

                actionBar.setSubtitle(null);

                if (fragmentManager.getBackStackEntryCount() > 0 || backPressedOnce) {
                    super.onBackPressed();
                } else {
                    backPressedOnce = true;
                    Toast.makeText(this, getString(R.string.back_again_exit), Toast.LENGTH_SHORT).show();
                    // A Handler created without a looper uses the current thread's, here the main
                    // thread, so resetBackPressed runs on the UI thread.
                    new Handler()
                            .postDelayed(this::resetBackPressed, 2000L);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Dispatches clicks for the change-password text, the overlay and the logout text; logout does
     * nothing silently when offline.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvChangePass:
                showChangePasswordDialog();
                break;

            case R.id.viewDashboardOverlay:
                hideDashboardOverlay();
                break;

            case R.id.txtLogout:
                if (isNetworkAvailable()) {
                    showLogoutDialog();
                }
                break;
        }
    }

    /**
     * Setup order matters: views and ButterKnife come first, the drawer adapter must exist before
     * loadDrawerItems calls setDrawerItems, and enabledModuleIds must be restored before the start
     * screen is chosen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getLifecycle().addObserver(new ForegroundBackgroundListener(this));
        Log.e("savedInstanceBundle", "" + savedInstanceState);

        ButterKnife.bind(this);

        // Published here for getInstance and cleared in onDestroy.
        instance = this;
        context = this;
        // The stored package name drives the drawer list, the contact line and the home screen.
        packageName = getPreferences().getPackageName();
        fragmentManager = getSupportFragmentManager();

        viewModel = new ViewModelProvider(this).get(LocateMeViewModel.class);

        frameContainer = findViewById(R.id.frame_container);

        welcomeText = findViewById(R.id.tv_welcome);
        card = findViewById(R.id.card);

        dashboardOverlay = findViewById(R.id.viewDashboardOverlay);

        SlidingRootNavBuilder builder = new SlidingRootNavBuilder(this);
        builder.withToolbarMenuToggle(toolbar);
        builder.withMenuOpened(false);
        builder.withMenuLayout(R.layout.lay_drawer);
        // Drag progress feeds setCardRadius, so the content card rounds as the menu opens.
        builder.addDragListener(this::setCardRadius);
        drawerHelper = builder.inject();

        TextView tvUserName = findViewById(R.id.tvUserName);
        TextView txtLogout = findViewById(R.id.txtLogout);

        tvUserName.setText(getPreferences().getUserDisplayName());
        txtLogout.setOnClickListener(this);

        TextView tvChangePass = findViewById(R.id.tvChangePass);
        Group groupChangePass = findViewById(R.id.groupChangePass);
        tvChangePass.setOnClickListener(this);
        dashboardOverlay.setOnClickListener(this);

        // The change-password entry is shown only when preferences allow it.
        if (!getPreferences().isShowChangePassword()) {
            groupChangePass.setVisibility(View.GONE);
        } else groupChangePass.setVisibility(View.VISIBLE);

        RecyclerView rvDrawer = findViewById(R.id.rv_drawer);
        rvDrawer.setLayoutManager(new LinearLayoutManager(this));
        // Created before loadDrawerItems runs below, since setDrawerItems writes into this
        // adapter.
        drawerAdapter = new DrawerAdapter(getPreferences().getUserName(), this, this);
        rvDrawer.setAdapter(drawerAdapter);

        TextView txttollfree = findViewById(R.id.txttollfree);

        // The contact line appears only for certain package names; for the first one it is also
        // made tappable to dial further down.
        if (packageName.equals("com.taltator.trackindia.vts")) {
            String hl = getString(R.string.toll_free).concat(" : ").
                    concat("1800-555-0199");
            txttollfree.setText(hl);
            txttollfree.setVisibility(View.VISIBLE);
        }
        if (packageName.equals("com.taltator.avtrackpro.vts")) {
            String contact = getString(R.string.avtrackpro_contact);
            txttollfree.setText(contact);
            txttollfree.setVisibility(View.VISIBLE);
        }

        if (packageName.equals("com.taltator.ttrack.vts")) {
            String hl = getString(R.string.hl_ttrack_1).concat("\n").concat(getString(R.string.hl_ttrack_2));
            txttollfree.setText(hl);
            txttollfree.setVisibility(View.VISIBLE);
        }

        // Copies the stored screen rights into a new list, so later changes to AppConstants do not
        // touch the preferences' collection; every drawer builder and showHomeFragment read it.
        AppConstants.enabledModuleIds = new ArrayList<>(getPreferences().getScreenRights());

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();

        toolbar.setTitleTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorEditText));

        if (packageName.equals("com.taltator.trackindia.vts")) {
            txttollfree.setOnClickListener(this::dialTollFree);
        }

        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        openFromNotificationBar = getIntent().getBooleanExtra("openFromNotificationBar", false);

        openExpiryLogReport = getIntent().getBooleanExtra("isOpenExpiryLogReport", false);
        openFromExpiryIntent = getIntent().getBooleanExtra(AppConstants.extraOpenExpiryLog, false);

        // Notification launch: login refreshes rights in the background while the alert report
        // opens at once if the stored rights include 1212. Offline, the activity shows a toast and
        // finishes.
        if (openFromNotificationBar) {
            if (isNetworkAvailable()) {
                login();

                if (getPreferences().getScreenRights().contains("1212")) {
                    openActivity(AlertReport.class);
                }
            } else {
            showToast(getString(R.string.no_internet));
            MainActivity.this.finish();
            }
        } else if(openFromExpiryIntent){
            populateMenu();
            initLabels();
            loadDrawerItems();
            showScreen(AppConstants.screenAnnouncement, null, false);
        } else {
            populateMenu();
            initLabels();
            loadDrawerItems();
            showHomeFragment();
        }

        // Observation and the geofence fetch run on every launch path, after the start screen is
        // chosen.
        observeGeofence();

        loadGeofenceData();

        initAppUpdate();

        new AppHelper(this).loadDefaultMapProvider();
        Log.d("App Review Count", "" + getPreferences().getAppReviewCount());
        // A review is requested once the stored count reaches 10 or more.
        if (getPreferences().getAppReviewCount() >= 10) {
            AppHelper.requestReview(this);
        }

    }


    /**
     * Fetches the user's geofences and stores them in preferences as one JSON string; offline, the
     * session is cleared instead.
     */
    private void loadGeofenceData() {
        if (isNetworkAvailable()) {

            getApiService().getGeofences("getGeofenceData", getPreferences().getUserId(), "", "",
                    "", 0, "").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ApiCallback<ApiResponse<ArrayList<GeofenceDataBean>>>(this) {
                        @Override
                        public void onSuccess(ApiResponse<ArrayList<GeofenceDataBean>> dataResponse) {
                            GsonBuilder gsonObj = new GsonBuilder();
                            // Gson leaves out null fields by default; with serializeNulls they are
                            // written as null, so readers see every field.
                            gsonObj.serializeNulls();

                            String jsonstring = gsonObj.create().toJson(dataResponse.getData());

                            getPreferences().setGeofenceData(jsonstring);

                        }


                    });
        } else {
            clearSession();
        }
    }

    /**
     * Disposes the logout query and clears the static reference only if it still points at this
     * instance, so a newer activity's reference is kept.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (subscription != null)
            subscription.dispose();
        if (instance == this)
            instance = null;
    }

    /**
     * Re-reads the notification and expiry flags from the new intent, but not the expiry-report
     * flag. A notification opens the alert report with an empty sub action when rights include
     * 1212; then an open drawer is closed.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openFromNotificationBar = intent.getBooleanExtra("openFromNotificationBar", false);
        openFromExpiryIntent = intent.getBooleanExtra(AppConstants.extraOpenExpiryLog, false);

        if (openFromNotificationBar) {
            if (getPreferences().getScreenRights().contains("1212")) {

                getPreferences().setSubAction("");

                openActivity(AlertReport.class);
            }
        } else if(openFromExpiryIntent){
            showScreen(AppConstants.screenAnnouncement, null, false);
        }

        if (drawerHelper.isMenuOpened())
            hideDashboardOverlay();
    }

    /**
     * appUpdateManager exists only if the network was available in onCreate; the check re-shows
     * the install prompt for a finished download.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // the update manager is only created when the network was available in onCreate
        if (appUpdateManager != null) {
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(this::handleUpdateState);
        }
    }

    /**
     * Checks in order and shows the message of the first failing check. Only the old password is
     * trimmed before its empty test, but new and retype are compared trimmed, so "abc" and "abc "
     * pass the match check. The trimmed retype value is sent as the new password. The fields exist
     * only after showChangePasswordDialog has run.
     */
    public void validateAndChangePassword() {
        String msg = null;

        if (Objects.requireNonNull(oldPassword.getText()).toString().trim().equals("")) {
            msg = getString(R.string.please_enter_old_password);
        } else if (Objects.requireNonNull(newPassword.getText()).toString().equals("")) {
            msg = getString(R.string.please_enter_new_password);
        } else if (Objects.requireNonNull(retypePassword.getText()).toString().equals("")) {
            msg = getString(R.string.please_retype_new_password);
        } else if (!(newPassword.getText().toString().trim()
                .equals(retypePassword.getText().toString().trim()))) {
            msg = getString(R.string.retype_password_doesn_match);
        } else if (AppHelper.hasSpace(newPassword) || AppHelper.hasSpace(retypePassword)) {
            msg = getString(R.string.space_not_allowed_in_password);
        } else {

            try {
                AppHelper.hideKeyboard(context, oldPassword);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Offline at submit time, the session is cleared instead of sending.
            if (isNetworkAvailable()) {
                changePassword(oldPassword.getText().toString().trim(), retypePassword.getText().toString().trim());
            } else {
                clearSession();
            }

        }

        if (msg != null) {
            showToast(msg);
        }
    }


    /**
     * Looks up the fragment tagged with screen. A visible one is refreshed: vehicle status and
     * live tracking are replaced with new instances, and any other is detached and attached to
     * rebuild its view. Otherwise a fragment already added under that tag is removed and a new one
     * is built from the screen; screens served by activities return before the menu is closed.
     */
    public void showScreen(String screen, Bundle b, boolean addToBackStack) {
        Fragment f = fragmentManager.findFragmentByTag(screen);

        currentScreen = screen;

        if (f != null && f.isVisible()) {

            // A visible live tracking screen resets the tracking state before it is replaced
            // below.
            if (screen.equals(AppConstants.screenLiveTracking)) {
                getPreferences().resetTrackingState();
            }
            if (screen.equals(AppConstants.screenVehicleStatus)) {
                currentFragment = new VehicleStatusFragment();
                getPreferences().setSubAction("");
                // A visible vehicle status screen is replaced without applying b; addToBackStack
                // decides whether back returns to the previous fragment.
                if (addToBackStack) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.frame_container, currentFragment, screen);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.frame_container, currentFragment, screen);
                    transaction.commit();
                }
            } else if (screen.equals(AppConstants.screenLiveTracking)) {
                currentFragment = new LiveTrackingFragment();
                if (b != null)
                    currentFragment.setArguments(b);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.frame_container, currentFragment, screen);
                transaction.commit();
            } else {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Detach then attach in one transaction destroys and recreates the fragment's view
                // while keeping the same instance.
                transaction.detach(f);
                transaction.attach(f);
                transaction.commit();
            }
        } else {
            // Removing the hidden fragment first keeps a single fragment per tag once the new one
            // is added.
            if (f != null && f.isAdded()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(f);
                transaction.commit();
            }

            currentFragment = null;
            if (screen.equals(AppConstants.screenDashboard)) {
                currentFragment = new DashboardFragment();
            } else if (screen.equals(AppConstants.screenLiveTracking)) {
                getPreferences().resetTrackingState();
                currentFragment = new LiveTrackingFragment();
                if (b != null)
                    currentFragment.setArguments(b);
            } else if (screen.equals(AppConstants.screenVehicleStatus)) {
                currentFragment = new VehicleStatusFragment();
                getPreferences().setSubAction("");
                if (b != null)
                    currentFragment.setArguments(b);
            } else if (screen.equals(AppConstants.screenTravelSummary)) {
                currentFragment = new TravelSummary();
            } else if (screen.equals(AppConstants.screenDailyTravelDetail)) {
                currentFragment = new DailyTravelDetail();
            } else if (screen.equals(AppConstants.screenStoppageSummary)) {
                currentFragment = new StoppageSummary();
                if (b != null)
                    currentFragment.setArguments(b);
            } else if (screen.equals(AppConstants.screenWeaponTracking)) {
                currentFragment = new WeaponTracking();
            } else if (screen.equals(AppConstants.screenDistanceSummary)) {
                // Distance summary, alert and machine summary open activities and return early, so
                // the menu stays as it is for them.
                openActivity(DistanceSummary.class);
                return;
            } else if (screen.equals(AppConstants.screenAlert)) {
                openActivity(AlertReport.class);
                return;
            } else if (screen.equals(AppConstants.screenRfIdReport)) {
                currentFragment = new RfIdReport();
            } else if (screen.equals(AppConstants.screenGpsDevice)) {
                currentFragment = new ParkingFragment();
            } else if (screen.equals(AppConstants.screenFuelGraph)) {
                currentFragment = new FuelGraph();
            } else if (screen.equals(AppConstants.screenTemperatureReport)) {
                currentFragment = new TemperatureReport();
            } else if (screen.equals(AppConstants.screenMachineSummary)) {
                openActivity(MachineSummary.class);
                return;
            } else if (screen.equals(AppConstants.screenDigitalPort)) {
                currentFragment = new DigitalPortSummary();
            } else if (screen.equals(AppConstants.screenRailwayEmployee)) {
                currentFragment = new MasterRailwayEmployeeSummary();
            } else if (screen.equals(AppConstants.screenPatrolMan)) {
                currentFragment = new MasterPatrolManSummary();
            } else if (screen.equals(AppConstants.screenEstimatedFuel)) {
                currentFragment = new EstimatedFuel();
            } else if (screen.equals(AppConstants.screenGeofenceTrip)) {
                currentFragment = new GeofenceTripReport();
            } else if (screen.equals(AppConstants.screenExpiryLog)) {
                currentFragment = new ExpiryLogReport();
                if (b != null)
                    currentFragment.setArguments(b);
            } else if (screen.equals(AppConstants.screenAnnouncement)) {
                currentFragment = new AnnouncementDetail();
            }

            // currentFragment stays null when no branch matched, so the shown screen is kept.
            if (currentFragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                if (addToBackStack) {
                    transaction.replace(R.id.frame_container, currentFragment, screen);
                    transaction.addToBackStack(null);
                } else {
                    transaction.replace(R.id.frame_container, currentFragment, screen);
                }
                // commitAllowingStateLoss does not throw when the state has already been saved, as
                // can happen when this runs from an activity result or a new intent.
                transaction.commitAllowingStateLoss();
            }
        }
        hideDashboardOverlay();
    }

    /**
     * Chooses the first screen. Some package names use a fixed fragment; one uses the saved
     * start-up module when it is enabled and falls back to live tracking. The default path uses
     * the saved start-up module, or the first enabled one in moduleTitles order, or shows the
     * welcome text when none is enabled.
     */
    public void showHomeFragment() {

        if (packageName.equals("com.taltator.gpsdeskretail.vts")) {
            currentFragment = new LiveTrackingFragment();
        } else if (packageName.equalsIgnoreCase("com.taltator.weapon.vts")) {
            currentFragment = new WeaponTracking();
        } else if (packageName.contains("findme")
        ) {
            currentFragment = new LiveTrackingFragment();
        } else if (packageName.equalsIgnoreCase("com.taltator.findlotracker.vts")
                && AppConstants.enabledModuleIds.contains("1475")) {

            // getStartUpPosition() + "" turns the stored value into the string form used for
            // module keys.
            if (AppConstants.enabledModuleIds.contains(getPreferences().getStartUpPosition() + "")) {
                defaultScreen = AppConstants.moduleTitles.get(getPreferences().getStartUpPosition() + "");
                showScreen(defaultScreen, null, false);
                return;
            } else {
                // The saved start-up position is rewritten to 1475 to match the live tracking
                // fragment shown.
                getPreferences().setStartUpPosition("1475");
                currentFragment = new LiveTrackingFragment();
            }

        } else {
            Set<String> moduleIds = AppConstants.moduleTitles.keySet();
            defaultScreen = null;

            // falls back to the first enabled module when the saved default is not enabled
            if (!AppConstants.enabledModuleIds.contains(getPreferences().getStartUpPosition() + "")) {
                for (String moduleId : moduleIds) {
                    if (AppConstants.enabledModuleIds.contains(moduleId)) {
                        defaultScreen = AppConstants.moduleTitles.get(moduleId);
                        break;
                    }
                }
            } else {
                defaultScreen = AppConstants.moduleTitles.get(getPreferences().getStartUpPosition() + "");
            }

            // No enabled module maps to a screen, so the container shows the welcome text and
            // background and no fragment.
            if (defaultScreen == null) {
                welcomeText.setText(getString(R.string.welcome));
                frameContainer.setBackgroundResource(R.drawable.background);
                welcomeText.setVisibility(View.VISIBLE);

                return;
            } else if (defaultScreen.equals(TEMPERATURE_REPORT)) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("isTempReport", true);
                bundle.putString("status", "TOTAL");
                showScreen(AppConstants.screenTemperatureReport, bundle, false);
                return;
            } else if (openExpiryLogReport) {
                defaultScreen = AppConstants.screenExpiryLog;
                Bundle bundle = new Bundle();
                bundle.putString(AppConstants.extraReportType, "0");
                showScreen(AppConstants.screenExpiryLog, bundle, false);
                return;
            } else showScreen(defaultScreen, null, false);

            return;
        }

        // Reached only by the package branches that set currentFragment; the fragment is committed
        // without a tag.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frame_container, currentFragment);
        transaction.commit();
    }


    /**
     * Switches the toolbar icon and what onNavigationClick does: back mode goes back, otherwise it
     * toggles the drawer.
     */
    public void setBackNavigation(boolean b) {
        backNavigation = b;
        if (b) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_navigation);
        }
    }

    /**
     * Builds a new dialog and binds the password fields to its views on every call, so
     * validateAndChangePassword and the cancel handler always read the latest dialog. Any failure
     * is only printed.
     */
    public void showChangePasswordDialog() {
        try {

            changePasswordDialog = new AppCompatDialog(this, R.style.FullScreenDialogUpDownAnimation);

            Objects.requireNonNull(changePasswordDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

            View view = View.inflate(context, R.layout.dialog_change_password, null);
            changePasswordDialog.setContentView(view);
            changePasswordDialog.setCancelable(false);

            oldPassword = view.findViewById(R.id.txtOldPass);
            newPassword = view.findViewById(R.id.txtNewPass);
            retypePassword = view.findViewById(R.id.reyTypeNewPass);

            TextView btnCancel = view.findViewById(R.id.btnCancel);
            TextView btnSave = view.findViewById(R.id.btnApply);

            // Clears the three fields if any of them has text, so the dialog opens empty.
            if (oldPassword.length() > 0 || retypePassword.length() > 0 || newPassword.length() > 0) {
                oldPassword.setCursorVisible(true);
                oldPassword.setText("");
                newPassword.setText("");
                retypePassword.setText("");
            }

            btnCancel.setOnClickListener(this::onChangePasswordCancel);

            btnSave.setOnClickListener(this::onChangePasswordApply);

            changePasswordDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
