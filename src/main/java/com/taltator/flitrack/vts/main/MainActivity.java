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

import androidx.appcompat.app.i_2;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Group;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.n_2;
import androidx.fragment.app.x;
import androidx.lifecycle.e0;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.tracking.core.data.model.ApiResponse;
import app.tracking.core.data.model.ApiResult;
import app.tracking.core.data.model.AppState;
import app.media.picker.ApiCallback;
import app.tracking.core.data.report.geofence.GeofenceTripReport;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.InstallState;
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
import com.taltator.flitrack.vts.roomdatabase.entity.ParkingDevice;
import com.taltator.flitrack.vts.widgets.PasswordEditText;
import com.taltator.flitrack.vts.widgets.BaseActivity;
import com.taltator.mytrack.vts.R;

import f.c.c.g_2;
import f.j.a.d_2;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import n.f_2;
import n.t;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener, DrawerAdapter.OnDrawerItemClickListener,
        com.google.android.play.core.install.b {
    private androidx.appcompat.app.a drawerToggle;
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    private DrawerAdapter drawerAdapter;
    @BindString
    String DASHBOARD, VEHICLE_STATUS, LIVE_TRACKING,
            TRAVEL_SUMMARY, STOPPAGE_SUMMARY, DAILY_TRAVEL_DETAIL,
            ALERT, DISTANCE_SUMMARY, SUPPORT, GPS_DEVICE, SYSTEM_LOG,
            DEVICE_SETTINGS, SETTINGS, PRIVACY_POLICY, TEMPERATURE_REPORT,
            WEAPON_TRACKING, RF_ID_REPORT, LOG_OUT, REPORT_HOME,
            NEAR_BY_VEHICLE, DIGITAL_PORT_SUMMARY, FUEL_GRAPH, TAG_LINE,
            PATROL_MAN_REPORT, RAILWAY_EMPLOYEE_REPORT, GEOFENCE_TRIP, EXPIRY_LOG_REPORT, ANNOUNCEMENT_DETAIL,
            MACHINE_SUMMARY, ESTIMATED_FUEL;
    private Fragment currentFragment;
    private TextView welcomeText;
    private FrameLayout frameContainer;
    private f.c.a.d.a.a.b appUpdateManager;
    private n_2 fragmentManager;
    private h.a.p.b subscription;
    private String packageName, tollFreeNumber;
    private boolean backNavigation, openFromNotificationBar, openExpiryLogReport;
    public String currentScreen;
    private i_2 logoutDialog, changePasswordDialog;
    private Context context2;
    private PasswordEditText oldPassword, newPassword, retypePassword;
    private View dashboardOverlay;
    private boolean backPressedOnce;
    private String defaultScreen;
    private d_2 drawerHelper;
    private boolean openFromExpiryIntent;
    private LocateMeViewModel viewModel;
    private CardView card;
    private Intent dialIntent;

    @SuppressLint("StaticFieldLeak")
    public static MainActivity instance;

    @BindView
    ViewGroup containerMain;

    public static MainActivity getInstance() {
        return instance;
    }

    private String language2 = "en";


    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void logout() {

        if (logoutDialog != null) {
            logoutDialog.dismiss();
        }

        // This check must run before clearPreferences below, because isParkingEnabled reads from
        // the preferences that are about to be wiped.
        if (getPreferences().isParkingEnabled()) {
            stopParkingService();
        }

        // Counts parking devices off the main thread. The disposable is kept so onDestroy can
        // dispose it if the activity goes before the work ends.
        subscription = h.a.g_2.w(this::getUserId).M(h.a.v.a.b()).J();

        // Clearing happens after the parking check and after doLogoutRequest has read the session
        // id, IMEI and language code. Moving it earlier would send empty values to the server.
        getPreferences().clearPreferences();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        try {
            String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
            new LocaleHelper().setLocale(context2, lang);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Deletes the Firebase instance id on the io scheduler. Any error is only printed, so
            // logout always goes on to open LoginActivity.
            h.a.b.b(this::deleteInstanceId).e(h.a.v.a.b()).c();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Finishes this activity before starting login, so back from LoginActivity cannot return
        // to a signed-out main screen.
        MainActivity.this.finish();
        MainActivity.this.startActivity(new Intent(context2, LoginActivity.class));
    }

    private void onChangePasswordCancel(View view) {
        AppHelper.hideKeyboard(context2, oldPassword);
        changePasswordDialog.dismiss();
    }

    private void onChangePasswordApply(View view) {
        validateAndChangePassword();
    }

    private void handleUpdateInfo(f.c.a.d.a.a.a updateInfo) {
        Log.e("AppUpdate", "" + updateInfo.r());
        if (updateInfo.r() == 2) {
            if (updateInfo.n(0)) {
                showUpdateDialog(updateInfo);
            }
        }

    }

    /**
     * Mirrors the stored parking device list into preferences and starts or stops ParkingService.
     * Runs each time the observed list changes.
     */
    private void syncParkingDevices(List<ParkingDevice> devices) {
        if (devices != null && devices.size() > 0) {
            // Ids and JSON are built in the same loop. If a JSONException stops it early, both
            // hold only the devices before the failing one, and parking is still switched on with
            // that partial list.
            ArrayList<String> objectList = new ArrayList<>();
            JSONArray devicesArray = new JSONArray();
            try {
                for (ParkingDevice parkingDevice : devices) {
                    objectList.add(String.valueOf(parkingDevice.getObjectId()));
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("object_id", String.valueOf(parkingDevice.getObjectId()));
                    jsonObject.put("lat", String.valueOf(parkingDevice.getLatitude()));
                    jsonObject.put("lon", String.valueOf(parkingDevice.getLongitude()));
                    jsonObject.put("imei_no", parkingDevice.getImeiNo());
                    devicesArray.put(jsonObject);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            getPreferences().setParkingDeviceIds(objectList);
            getPreferences().setParkingDevicesJson(devicesArray.toString());
            getPreferences().setParkingActive(true);
            startParkingService();
        } else {
            // An empty or null list clears parking state only when parking is enabled, so the
            // service is not stopped when it was never started.
            if (getPreferences().isParkingEnabled()) {
                getPreferences().getParkingDevices().clear();
                getPreferences().setParkingDevicesJson(null);
                stopParkingService();
                getPreferences().setParkingActive(false);
            }
        }
    }

    /**
     * Labels come from bound string resources, so matching depends on the current locale's
     * strings. Any unmatched label keeps the dashboard icon.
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

    private Integer getUserId() {
        return getDatabase().parkingDao().getParkingCount();
    }

    private void onLogoutCancel(View view) {
        logoutDialog.dismiss();
    }

    /**
     * doLogoutRequest reads the session id from preferences when it is called. logout then clears
     * preferences at once without waiting for the reply, so the server call must come first.
     */
    private void onLogoutConfirm(View view) {
        if (isNetworkAvailable()) {
            doLogoutRequest();
            logout();
        } else {
            showToast(getString(R.string.no_internet));
        }
    }

    private void resetBackPressed() {
        backPressedOnce = false;
    }

    private void setCardRadius(float expandCollapse) {
        // Card corner radius follows the drawer fraction. For example, 0.0 gives 0, 0.5 gives 50
        // and 1.0 gives 100.
        card.setRadius(100 * expandCollapse);
    }

    private void dialTollFree(View view) {
        tollFreeNumber = "1800-555-0199";
        dialIntent = new Intent(Intent.ACTION_DIAL);
        dialIntent.setData(Uri.parse("tel:" + tollFreeNumber));
        startActivity(dialIntent);
    }


    /**
     * In back mode the navigation icon acts as back. Otherwise it toggles the drawer overlay. The
     * keyboard is hidden in both cases.
     */
    private void onNavigationClick(View view) {
        if (backNavigation) {
            onBackPressed();
        } else {
            if (drawerHelper.c())
                showDashboardOverlay();
            else hideDashboardOverlay();
        }
        hideKeyboard();
    }


    private void handleUpdateState(f.c.a.d.a.a.a updateInfo) {
        if (updateInfo.m() == 11)
            showUpdateSnackbar();
    }


    /**
     * Finishes the downloaded update and then unregisters this activity as install listener.
     */
    private void completeUpdate(View view) {
        appUpdateManager.a();
        appUpdateManager.e(this);
    }

    /**
     * Request code 1001 identifies the update flow result. If starting the flow throws, the
     * listener registered here is removed again.
     */
    private void startUpdateFlow(f.c.a.d.a.a.a updateInfo, DialogInterface dialog, int which) {
        if (updateInfo != null) {
            try {
                appUpdateManager.d(updateInfo, 0, this, 1001);
                appUpdateManager.c(this);
            } catch (Exception e) {
                e.printStackTrace();
                appUpdateManager.e(this);
            }
            dialog.dismiss();
        }

    }

    /**
     * Fire-and-forget. Both callbacks are empty, so the result never affects the local logout.
     */
    private void doLogoutRequest() {
        try {
            getDependency().postLogout("doLogout", getPreferences().getSessionId(), "VTS",
                    getPreferences().getImei(), "Logout", "0", "Overview",
                    0, getPreferences().getLanguageCode()).O(new f_2<ApiResult>() {
                @Override
                public void a(n.d_2<ApiResult> call, t<ApiResult> response) {

                }

                @Override
                public void b(n.d_2<ApiResult> call, Throwable throwable) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showUpdateSnackbar() {

        Snackbar snackbar = Snackbar
                .W(containerMain, getString(R.string.update_app_download), Snackbar.LENGTH_INDEFINITE);
        snackbar.Y(getString(R.string.install), this::completeUpdate);
        snackbar.Z(androidx.core.content.a.d(this, R.color.ActionBar));
        snackbar.M();
    }

    /**
     * Drawer content depends on the package name stored in preferences. Unknown packages use the
     * module-based default list.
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
                // Only vendor code 100 gets the special group list. All other vendors fall back to
                // the default list.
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
     * On success the session is cleared and the user is sent to login, so the new password must be
     * entered there.
     */
    private void changePassword(String lastPass, String newPass) {
        try {
            setProgressVisible(true);

            getDependency().postChangePassword("changePassword", getPreferences().getUserId(),
                    getPreferences().getUserName(), lastPass, newPass,
                    "Update", "0", "Detail",
                    getPreferences().getUserId(), getPreferences().getLanguageCode()).O(new f_2<ApiResult>() {
                @Override
                public void a(n.d_2<ApiResult> call, t<ApiResult> response) {
                    setProgressVisible(false);
                    try {

                        ApiResult apiResult = response.a();
                        String msg;
                        if (apiResult != null) {
                            // The last language reported by the server is kept in a field. It
                            // decides whether later error replies show the localized message.
                            if (apiResult.language != null) {
                                language2 = apiResult.language;
                            }

                            if (apiResult.result.equals("SUCCESS")) {
                                if (changePasswordDialog != null && changePasswordDialog.isShowing()) {
                                    changePasswordDialog.dismiss();
                                }

                                try {
                                    String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
                                    new LocaleHelper().setLocale(context2, lang);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Preferences are cleared after the dialog is dismissed and the
                                // locale reset, and before LoginActivity opens.
                                getPreferences().clearPreferences();
                                finish();
                                openActivity(LoginActivity.class);
                                msg = getString(R.string.password_change_successfully);


                            } else {
                                msg = apiResult.message;
                                // The plain message is the default. The localized one replaces it
                                // only when the language is supported and the server sent one.
                                if (AppHelper.hasLocale(language2)) {
                                    if (apiResult.localizedMessage != null) {
                                        msg = apiResult.localizedMessage;
                                    }
                                }
                            }
                        } else {
                            msg = getString(R.string.oops_something_wrong_server);
                        }
                        showToast(msg);

                    } catch (Exception e) {
                        showToast("error");
                        e.printStackTrace();
                    }
                }

                @Override
                public void b(n.d_2<ApiResult> call, Throwable throwable) {
                    setProgressVisible(false);
                    showToast(getString(R.string.oops_something_wrong_server));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void showUpdateDialog(f.c.a.d.a.a.a updateInfo) {
        androidx.appcompat.app.d_2.a builder =
                new androidx.appcompat.app.d_2.a(this, R.style.MyDialogStyle);
        builder.p(getString(R.string.new_version_title));
        builder.i(getString(R.string.new_version_message));
        builder.f(R.mipmap.ic_launcher);
        builder.m(R.string.ok, (dialog, which) -> {
                    startUpdateFlow(updateInfo, dialog, which);
                }
        );
        builder.j(R.string.cancel, (dialog, which) -> dialog.dismiss());
        androidx.appcompat.app.d_2 dialog = builder.a();
        dialog.show();
    }

    public void setDrawerItems(String[] items) {

        ArrayList<DrawerItem> drawerItems = new ArrayList<>();
        for (String item : items) {
            DrawerItem drawerItem = new DrawerItem(item, getDrawerIcon(item));
            drawerItems.add(drawerItem);
        }
        drawerAdapter.setItems(drawerItems);
    }


    /**
     * The update manager is created only when the network is available. Callers must therefore
     * allow appUpdateManager to be null.
     */
    private void initAppUpdate() {
        if (isNetworkAvailable()) {
            appUpdateManager = f.c.a.d.a.a.c.a(this);
            appUpdateManager.b().c(this::handleUpdateInfo);
        }
    }

    /**
     * From API 26 a background start of this service must use startForegroundService.
     */
    private void startParkingService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, ParkingService.class));
        } else {
            startService(new Intent(this, ParkingService.class));
        }
    }

    private void deleteInstanceId() {
        try {
            FirebaseInstanceId.c().a();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void stopParkingService() {
        stopService(new Intent(this, ParkingService.class));
    }

    /**
     * Re-fetches the login detail to refresh enabled modules. The app id and version are sent as
     * fixed strings.
     */
    private void login() {

        getDependency().postLogin("doLogin",
                getPreferences().getUserName(), getPreferences().getPassword(),
                getPreferences().getImei(), getPreferences().getSessionId(), "2.6.49",
                "com.taltator.mytrack.vts", "android", false, false, null,
                null, null, 0, null, "16", AppHelper.getDeviceInfo())
                .E(h.a.o.b.a.a()).M(h.a.v.a.b())
                .c(new h.a.j_2<ApiResponse<ArrayList<LoginDetail>>>() {
                    @Override
                    public void a() {

                    }

                    @Override
                    public void b(h.a.p.b d) {

                    }

                    @Override
                    public void h(ApiResponse<ArrayList<LoginDetail>> value) {
                        if (value.getStatus().equalsIgnoreCase("SUCCESS")) {

                            // A SUCCESS status with no login detail counts as rejection. The
                            // server message is shown, and the session is ended only when the
                            // network is up.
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

                            // Labels must be bound before the module ids are applied and the
                            // drawer is rebuilt, because drawer matching compares against these
                            // labels.
                            initLabels();
                            getPreferences().setScreenInfo(data.getScreenInfo());
                            // The static module list is replaced here, before populateMenu and
                            // loadDrawerItems read it.
                            AppConstants.enabledModuleIds = data.getScreenInfo();
                            populateMenu();
                            loadDrawerItems();
                            showHomeFragment();

                        } else {
                            showToast(getString(R.string.oops_something_wrong_server));
                        }

                    }

                    @Override
                    public void d(Throwable t) {
                        showServerError();
                    }
                });
    }


    private void hideDashboardOverlay() {
        drawerHelper.a();
        dashboardOverlay.setVisibility(View.GONE);
    }

    private void showDashboardOverlay() {
        drawerHelper.d();
        dashboardOverlay.setVisibility(View.VISIBLE);
    }

    private void observeGeofence() {
        getDatabase().parkingDao().getAllDevices().g(this, this::syncParkingDevices);
    }


    /**
     * LinkedHashSet keeps module order and drops duplicate titles. For example, a module title
     * equal to "Settings" appears only once, at its first position.
     */
    public String[] getDefaultDrawerItems() {

        Set<String> moduleIds = AppConstants.moduleTitles.keySet();

        Set<String> drawerItems = new LinkedHashSet<>();
        try {
            for (String moduleId : moduleIds) {
                if (AppConstants.enabledModuleIds.contains(moduleId)) {
                    drawerItems.add(AppConstants.moduleTitles.get(moduleId));
                }
            }

            // Distance summary is added outside the module map, only when module "1228" is
            // enabled.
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


    public String[] getReportDrawerItems() {
        Set<String> moduleIds = AppConstants.moduleTitles.keySet();

        ArrayList<String> drawerItems = new ArrayList<>();

        try {

            // After the loop, index holds the list size right after the "1780" title was added.
            // That is the position just past that title, or -1 when the module is not enabled.
            int index = -1;

            for (String moduleId : moduleIds) {
                if (AppConstants.enabledModuleIds.contains(moduleId)) {
                    drawerItems.add(AppConstants.moduleTitles.get(moduleId));
                    if (moduleId.equals("1780")) {
                        index = drawerItems.size();
                    }
                }
            }

            // One reports entry stands for any of these five report modules, not one entry per
            // module.
            if (AppConstants.enabledModuleIds.contains("1228")
                    || AppConstants.enabledModuleIds.contains("1217")
                    || AppConstants.enabledModuleIds.contains("1475")
                    || AppConstants.enabledModuleIds.contains("1212")
                    || AppConstants.enabledModuleIds.contains("1243"))
                drawerItems.add(getString(R.string.reports));

            // Swaps the "1780" title with the entry that follows it. For example, [A, B(1780), C]
            // gives index 2 and becomes [A, C, B]. The reports entry is appended before the swap,
            // so it can be that following entry.
            if (index != -1) {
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


    public String[] getVersionDrawerItems() {

        // The version entry shows today's date in the device locale. For example, 5 March 2024
        // shows as "05.03.2024", giving "V 2.6.49 | 05.03.2024".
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
     * Opens or closes the toolbar toggle to match the requested drawer state.
     */
    public void setDrawerOpen(boolean open) {
        if (open)
            drawerToggle.m();
        else drawerToggle.C();
    }


    @Override
    public void onDrawerItemClick(int position) {
        Fragment fragment;
        String markerTitle = drawerAdapter.getItem(position);

        // stays null for items that open an activity, a dialog or a fragment directly
        String screen = null;
        if (isNetworkAvailable()) {

            // Menu navigation always works under product "16". Switching product drops the cached
            // AppState value, so data from another product is not reused.
            if (!getPreferences().getProductId().equals("16")) {
                getPreferences().setProductId("16");
                AppState.cachedValue = null;
            }

            if (markerTitle.equals(DASHBOARD)) {
                screen = AppConstants.screenDashboard;
            } else if (markerTitle.equals(LIVE_TRACKING)) {
                screen = AppConstants.screenLiveTracking;
            } else if (markerTitle.equals(VEHICLE_STATUS)) {
                screen = AppConstants.screenVehicleStatus;
            } else if (markerTitle.equals(TRAVEL_SUMMARY)) {
                screen = AppConstants.screenTravelSummary;
            } else if (markerTitle.equals(DAILY_TRAVEL_DETAIL)) {
                screen = AppConstants.screenDailyTravelDetail;
            } else if (markerTitle.equals(STOPPAGE_SUMMARY)) {
                screen = AppConstants.screenStoppageSummary;
            } else if (markerTitle.equals(DISTANCE_SUMMARY)) {
                screen = AppConstants.screenDistanceSummary;
            } else if (markerTitle.equals(ALERT)) {
                openActivity(AlertReport.class);
            } else if (markerTitle.equals(SUPPORT)) {
                screen = AppConstants.screenSupport;
            } else if (markerTitle.equals(SYSTEM_LOG)) {
                screen = AppConstants.screenSystemLog;
            } else if (markerTitle.equals(GPS_DEVICE)) {
                screen = AppConstants.screenGpsDevice;
            } else if (markerTitle.equals(FUEL_GRAPH)) {
                screen = AppConstants.screenFuelGraph;
            } else if (markerTitle.equals(SETTINGS)) {
                startActivityForResult(new Intent(context2, SettingActivity.class), 2224);
            } else if (markerTitle.equals(PRIVACY_POLICY)) {
                startActivity(new Intent(context2, PrivacyPolicy.class));
            } else if (markerTitle.equals(WEAPON_TRACKING)) {
                fragment = new WeaponTracking();
                currentFragment = fragment;
                x transaction = fragmentManager.m();
                transaction.q(R.id.frame_container, currentFragment);
                transaction.i();
            } else if (markerTitle.equals(RF_ID_REPORT)) {
                fragment = new RfIdReport();
                currentFragment = fragment;
                x transaction = fragmentManager.m();
                transaction.q(R.id.frame_container, currentFragment);
                transaction.i();
            } else if (markerTitle.equals(TEMPERATURE_REPORT)) {
                screen = AppConstants.screenTemperatureReport;
            } else if (markerTitle.equals(REPORT_HOME)) {
                x transaction = fragmentManager.m();
                fragment = new ReportsHome();
                transaction.q(R.id.frame_container, fragment);
                transaction.i();
            } else if (markerTitle.equals(NEAR_BY_VEHICLE)) {
                x transaction = fragmentManager.m();
                fragment = new NearbyVehiclesFragment();
                transaction.q(R.id.frame_container, fragment);
                transaction.i();
            } else if (markerTitle.equals(MACHINE_SUMMARY)) {
                openActivity(MachineSummary.class);
            } else if (markerTitle.equals(LOG_OUT)) {
                showLogoutDialog();
            } else if (markerTitle.equals(DIGITAL_PORT_SUMMARY)) {
                screen = AppConstants.screenDigitalPort;
            } else if (markerTitle.equals(PATROL_MAN_REPORT)) {
                screen = AppConstants.screenPatrolMan;
            } else if (markerTitle.equals(RAILWAY_EMPLOYEE_REPORT)) {
                screen = AppConstants.screenRailwayEmployee;
            } else if (markerTitle.equals(ESTIMATED_FUEL)) {
                screen = AppConstants.screenEstimatedFuel;
            } else if (markerTitle.equals(GEOFENCE_TRIP)) {
                screen = AppConstants.screenGeofenceTrip;
            } else if (markerTitle.equals(EXPIRY_LOG_REPORT)) {
                screen = AppConstants.screenExpiryLog;
            } else if (markerTitle.equals(ANNOUNCEMENT_DETAIL)) {
                screen = AppConstants.screenAnnouncement;
            }
            // Only items that map to a screen name go through showScreen and its tag lookup.
            if (screen != null) {
                showScreen(screen, null, false);
            }
            // Records that this navigation came from the drawer tree. Other entry points reset it
            // to an empty value.
            getPreferences().setNavigationSource("From Tree");
        } else {
            // With no network, a drawer tap ends the session instead of navigating.
            clearSession();
        }

        if (drawerToggle.k() != null)
            drawerToggle.y(null);
        hideDashboardOverlay();
    }

    public void showLogoutDialog() {
        logoutDialog = new i_2(context2, R.style.FullScreenDialogUpDownAnimation);

        Objects.requireNonNull(logoutDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        View view = View.inflate(context2, R.layout.dialog_disconnect, null);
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


    @Override
    public void J(InstallState state) {
        if (state.d() == 11) {
            showUpdateSnackbar();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2224 is the request code used to start SettingActivity. Live tracking is rebuilt only if
        // settings returned OK while it was showing.
        if (requestCode == 2224) {
            if (resultCode == Activity.RESULT_OK) {
                if (currentScreen != null && currentScreen.equalsIgnoreCase(AppConstants.screenLiveTracking)) {
                    showScreen(AppConstants.screenLiveTracking, null, false);
                }
            }

        } else if (requestCode == AppConstants.requestCodeUpdate) {
            // RESULT_OK is -1 and RESULT_CANCELED is 0, so a negative code means the request was
            // accepted.
            viewModel.locateMeHelper.setResultOk(resultCode < 0);
        }
    }

    @Override
    public void onBackPressed() {
        setDrawerOpen(false);
        try {
            if (drawerHelper.b()) {
                hideDashboardOverlay();
            } else {

                drawerToggle.y(null);

                // A non-empty back stack pops normally. On the root screen, the first press only
                // arms exit, and a second press within 2000 ms closes the activity.
                if (fragmentManager.m0() > 0 || backPressedOnce) {
                    super.onBackPressed();
                } else {
                    backPressedOnce = true;
                    Toast.makeText(this, getString(R.string.back_again_exit), Toast.LENGTH_SHORT).show();
                    new Handler()
                            .postDelayed(this::resetBackPressed, 2000L);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Registers a lifecycle observer on the activity so foreground and background changes are
        // reported.
        d().a(new ForegroundBackgroundListener(this));
        Log.e("savedInstanceBundle", "" + savedInstanceState);

        ButterKnife.a(this);

        // A static reference lets other components reach the running activity. It is reassigned on
        // every create.
        instance = this;
        context2 = this;
        packageName = getPreferences().getAppPackage();
        fragmentManager = m0();

        viewModel = new e0(this).a(LocateMeViewModel.class);

        frameContainer = findViewById(R.id.frame_container);

        welcomeText = findViewById(R.id.tv_welcome);

        welcomeText = findViewById(R.id.tv_welcome);
        card = findViewById(R.id.card);

        dashboardOverlay = findViewById(R.id.viewDashboardOverlay);

        f.j.a.e_2 builder = new f.j.a.e_2(this);
        builder.k(toolbar);
        builder.j(false);
        builder.i(R.layout.lay_drawer);
        builder.a(this::setCardRadius);
        drawerHelper = builder.h();

        TextView tvUserName = findViewById(R.id.tvUserName);
        TextView txtLogout = findViewById(R.id.txtLogout);

        tvUserName.setText(getPreferences().getUserDisplayName());
        txtLogout.setOnClickListener(this);

        TextView tvChangePass = findViewById(R.id.tvChangePass);
        Group groupChangePass = findViewById(R.id.groupChangePass);
        tvChangePass.setOnClickListener(this);
        dashboardOverlay.setOnClickListener(this);

        // The change-password controls are hidden entirely when the preference disables them.
        if (getPreferences().isChangePasswordDisabled()) {
            groupChangePass.setVisibility(View.GONE);
        } else groupChangePass.setVisibility(View.VISIBLE);

        RecyclerView rvDrawer = findViewById(R.id.rv_drawer);
        rvDrawer.setLayoutManager(new LinearLayoutManager(this));
        drawerAdapter = new DrawerAdapter(getPreferences().getUserName(), this, this);
        rvDrawer.setAdapter(drawerAdapter);

        TextView txttollfree = findViewById(R.id.txttollfree);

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

        // The enabled modules are copied from preferences before any drawer or home screen is
        // built from AppConstants.
        AppConstants.enabledModuleIds = new ArrayList<>(getPreferences().getEnabledModuleIds());

        toolbar = findViewById(R.id.toolbar);
        D0(toolbar);

        drawerToggle = v0();

        toolbar.setTitleTextColor(androidx.core.content.a.d(getContext(), R.color.colorEditText));

        // Only this package gets a tappable toll-free line that opens the dialer.
        if (packageName.equals("com.taltator.trackindia.vts")) {
            txttollfree.setOnClickListener(this::dialTollFree);
        }

        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        openFromNotificationBar = getIntent().getBooleanExtra("openFromNotificationBar", false);

        openExpiryLogReport = getIntent().getBooleanExtra("isOpenExpiryLogReport", false);
        openFromExpiryIntent = getIntent().getBooleanExtra(AppConstants.extraOpenExpiryLog, false);

        // A notification launch logs in again to refresh modules. It opens the alert report only
        // when module "1212" is enabled. With no network the activity closes.
        if (openFromNotificationBar) {
            if (isNetworkAvailable()) {
                login();

                if (getPreferences().getEnabledModuleIds().contains("1212")) {
                    openActivity(AlertReport.class);
                }
            } else {
            showToast(getString(R.string.no_internet));
            MainActivity.this.finish();
            }
        } else if(openFromExpiryIntent){
            showScreen(AppConstants.screenAnnouncement, null, false);
        } else {
            populateMenu();
            initLabels();
            loadDrawerItems();
            showHomeFragment();
        }

        observeGeofence();

        loadGeofenceData();

        initAppUpdate();

        new AppHelper(this).loadDefaultMapProvider();
        Log.d("App Review Count", "" + getPreferences().getAppLaunchCount());
        // An in-app review is requested from the tenth launch onward.
        if (getPreferences().getAppLaunchCount() >= 10) {
            AppHelper.requestReview(this);
        }

    }


    /**
     * Caches geofence data as JSON in preferences. With no network the session is cleared instead.
     */
    private void loadGeofenceData() {
        if (isNetworkAvailable()) {

            getDependency().postGeofenceRequest("getGeofenceData", getPreferences().getUserId(), "", "",
                    "", 0, "").M(h.a.v.a.b()).E(h.a.o.b.a.a())
                    .c(new ApiCallback<ApiResponse<ArrayList<GeofenceDataBean>>>(this) {
                        @Override
                        public void onSuccess(ApiResponse<ArrayList<GeofenceDataBean>> dataResponse) {
                            g_2 gsonObj = new g_2();
                            gsonObj.c();

                            String jsonstring = gsonObj.b().s(dataResponse.getData());

                            getPreferences().setGeofenceData(jsonstring);

                        }


                    });
        } else {
            clearSession();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (subscription != null)
            subscription.e();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A relaunch intent only redirects. Unlike onCreate, it does not log in again or rebuild
        // the drawer.
        openFromNotificationBar = intent.getBooleanExtra("openFromNotificationBar", false);
        openFromExpiryIntent = intent.getBooleanExtra(AppConstants.extraOpenExpiryLog, false);

        if (openFromNotificationBar) {
            if (getPreferences().getEnabledModuleIds().contains("1212")) {

                getPreferences().setNavigationSource("");

                openActivity(AlertReport.class);
            }
        } else if(openFromExpiryIntent){
            showScreen(AppConstants.screenAnnouncement, null, false);
        }

        if (drawerHelper.b())
            hideDashboardOverlay();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the update manager is only created when the network was available in onCreate
        if (appUpdateManager != null) {
            appUpdateManager.b().c(this::handleUpdateState);
        }
    }

    /**
     * Only the old password is trimmed in its empty check, but both new fields are trimmed when
     * compared. Spaces are rejected, and the trimmed retyped value is what gets sent.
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
                AppHelper.hideKeyboard(context2, oldPassword);
            } catch (Exception e) {
                e.printStackTrace();
            }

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
     * Fragments are tagged with the screen name, so the tag lookup finds a fragment from an
     * earlier call. Screens that map to an activity return before any transaction.
     */
    public void showScreen(String screen, Bundle b, boolean addToBackStack) {
        Fragment f = fragmentManager.i0(screen);

        currentScreen = screen;

        if (f != null && f.S0()) {

            // Live tracking state is reset before the tracking screen is rebuilt, on both paths.
            if (screen.equals(AppConstants.screenLiveTracking)) {
                getPreferences().resetTrackingState();
            }
            // Vehicle status and live tracking always get a new fragment, even when one with this
            // tag is found.
            if (screen.equals(AppConstants.screenVehicleStatus)) {
                currentFragment = new VehicleStatusFragment();
                getPreferences().setNavigationSource("");
                if (addToBackStack) {
                    x transaction = fragmentManager.m();
                    transaction.r(R.id.frame_container, currentFragment, screen);
                    transaction.g(null);
                    transaction.i();
                } else {
                    x transaction = fragmentManager.m();
                    transaction.r(R.id.frame_container, currentFragment, screen);
                    transaction.i();
                }
            } else if (screen.equals(AppConstants.screenLiveTracking)) {
                currentFragment = new LiveTrackingFragment();
                if (b != null)
                    currentFragment.j2(b);
                x transaction = fragmentManager.m();
                transaction.r(R.id.frame_container, currentFragment, screen);
                transaction.i();
            } else {
                x transaction = fragmentManager.m();
                transaction.m(f);
                transaction.h(f);
                transaction.i();
            }
        } else {
            // When the found fragment is kept, it is removed before a new one is created for the
            // same tag.
            if (f != null && f.J0()) {
                x transaction = fragmentManager.m();
                transaction.p(f);
                transaction.i();
            }

            if (screen.equals(AppConstants.screenDashboard)) {
                currentFragment = new DashboardFragment();
            } else if (screen.equals(AppConstants.screenLiveTracking)) {
                getPreferences().resetTrackingState();
                currentFragment = new LiveTrackingFragment();
                if (b != null)
                    currentFragment.j2(b);
            } else if (screen.equals(AppConstants.screenVehicleStatus)) {
                currentFragment = new VehicleStatusFragment();
                getPreferences().setNavigationSource("");
                if (b != null)
                    currentFragment.j2(b);
            } else if (screen.equals(AppConstants.screenTravelSummary)) {
                currentFragment = new TravelSummary();
            } else if (screen.equals(AppConstants.screenDailyTravelDetail)) {
                currentFragment = new DailyTravelDetail();
            } else if (screen.equals(AppConstants.screenStoppageSummary)) {
                currentFragment = new StoppageSummary();
                if (b != null)
                    currentFragment.j2(b);
            } else if (screen.equals(AppConstants.screenWeaponTracking)) {
                currentFragment = new WeaponTracking();
            } else if (screen.equals(AppConstants.screenDistanceSummary)) {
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
                    currentFragment.j2(b);
            } else if (screen.equals(AppConstants.screenAnnouncement)) {
                currentFragment = new AnnouncementDetail();
            }

            // currentFragment keeps its earlier value when no branch matched, so the last fragment
            // is committed again under this tag.
            if (currentFragment != null) {
                x transaction = fragmentManager.m();
                if (addToBackStack) {
                    transaction.r(R.id.frame_container, currentFragment, screen);
                    transaction.g(null);
                } else {
                    transaction.r(R.id.frame_container, currentFragment, screen);
                }
                transaction.j();
            }
        }
        hideDashboardOverlay();
    }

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

            // The default module id is stored as a number and compared as a string. For example,
            // 1475 becomes "1475".
            if (AppConstants.enabledModuleIds.contains(getPreferences().getDefaultModuleId() + "")) {
                defaultScreen = AppConstants.moduleTitles.get(getPreferences().getDefaultModuleId() + "");
                showScreen(defaultScreen, null, false);
                return;
            } else {
                getPreferences().setDefaultModuleId("1475");
                currentFragment = new LiveTrackingFragment();
            }

        } else {
            Set<String> moduleIds = AppConstants.moduleTitles.keySet();

            // falls back to the first enabled module when the saved default is not enabled
            if (!AppConstants.enabledModuleIds.contains(getPreferences().getDefaultModuleId() + "")) {
                for (String moduleId : moduleIds) {
                    if (AppConstants.enabledModuleIds.contains(moduleId)) {
                        defaultScreen = AppConstants.moduleTitles.get(moduleId);
                        break;
                    }
                }
            } else {
                defaultScreen = AppConstants.moduleTitles.get(getPreferences().getDefaultModuleId() + "");
            }

            // With no enabled module, a welcome background is shown and no fragment is committed.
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

        // Only the fixed per-package home screens reach this point. Every other path has already
        // returned.
        x transaction = fragmentManager.m();
        transaction.q(R.id.frame_container, currentFragment);
        transaction.i();
    }


    /**
     * Switches the meaning of the navigation icon, which onNavigationClick reads.
     */
    public void setBackNavigation(boolean b) {
        backNavigation = b;
        if (b) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_navigation);
        }
    }

    public void showChangePasswordDialog() {
        try {

            changePasswordDialog = new i_2(this, R.style.FullScreenDialogUpDownAnimation);

            Objects.requireNonNull(changePasswordDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

            View view = View.inflate(context2, R.layout.dialog_change_password, null);
            changePasswordDialog.setContentView(view);
            changePasswordDialog.setCancelable(false);

            oldPassword = view.findViewById(R.id.txtOldPass);
            newPassword = view.findViewById(R.id.txtNewPass);
            retypePassword = view.findViewById(R.id.reyTypeNewPass);

            TextView btnCancel = view.findViewById(R.id.btnCancel);
            TextView btnSave = view.findViewById(R.id.btnApply);

            // Any text left in the fields is cleared, so the dialog always starts empty.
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
