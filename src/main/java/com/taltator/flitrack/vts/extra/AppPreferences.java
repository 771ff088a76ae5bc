/*
 * Wraps one private SharedPreferences file in typed getters and setters for session, server,
 * notification, map and display settings, and each getter supplies its own default when its key is
 * absent. Most writes go through a single editor held for the object's whole life, so a put stays
 * pending until some later apply on that editor writes it together with the others.
 * saveLoginDetail fills the session keys in one apply and then notifies the application. logout
 * and resetPreferences wipe the file and put back only a few identity and server keys. getInstance
 * hands out one lazily built object, but the public constructor can still create others, each with
 * its own editor.
 */
package com.taltator.flitrack.vts.extra;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.taltator.flitrack.vts.models.DefaultItem;
import com.taltator.flitrack.vts.models.LoginDetail;

import androidx.collection.ArraySet;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Set;

public class AppPreferences {

    private static String prefsName = "newFlitrackSp";

    final private Context context;
    /**
     * Held for the object's lifetime rather than taken per write; a put made here is not visible
     * through prefs reads until it is applied.
     */
    private final SharedPreferences.Editor editor;
    private final SharedPreferences prefs;
    /**
     * Built by the first getInstance call and never replaced, so only the Context passed at that
     * time is kept.
     */
    private static AppPreferences instance;

    /**
     * Overwrites the static prefsName, so every instance reads and writes the file
     * "com.taltator.mytrack.vts" rather than the initial value. One editor is created here and shared
     * by nearly every setter, so any apply also writes whatever other puts are still pending on
     * it.
     */
    public AppPreferences(Context context) {
        this.context = context;
        prefsName = "com.taltator.mytrack.vts";
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Later calls ignore their context argument, so getDeviceId and isMobilFoxPackage always use
     * the first caller's context.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null)
            instance = new AppPreferences(context);

        return instance;
    }

    public void setScreenRights(ArrayList<String> screenRights) {
        // The list is copied into an ArraySet, so duplicates collapse into one entry and order is
        // lost; reading it back gives a set, not the original list.
        editor.putStringSet("screenRights", new ArraySet<>(screenRights)).apply();
    }

    public Set<String> getScreenRights() {
        return prefs.getStringSet("screenRights", new ArraySet<>());
    }

    public void setSubAction(String subAction) {
        editor.putString("subAction", subAction);
        editor.apply();
    }

    public String getSubAction() {
        return prefs.getString("subAction", "");
    }


    public void setIsCustomSound(Boolean isCustomSound) {
        editor.putBoolean("isCustomSound", isCustomSound).apply();

    }

    public String getCustomSound() {
        return prefs.getString("customSound", "");
    }

    public void setCustomSound(String soundUri) {
        editor.putString("customSound", soundUri).apply();
    }

    public boolean isCustomSound() {
        return prefs.getBoolean("isCustomSound", false);
    }

    public void setPackageName(String packageName) {
        editor.putString("packageName", packageName).apply();
    }

    public String getPackageName() {
        return prefs.getString("packageName", "");
    }

    public Set<String> getParkingObjectIds() {
        return prefs.getStringSet("parkingObjectIds", new ArraySet<>());
    }

    public void setParkingObjectIds(ArrayList<String> ids) {
        // As with screen rights, duplicate ids collapse to one entry and their order is not kept.
        Set<String> set = new ArraySet<>(ids);
        editor.putStringSet("parkingObjectIds", set).apply();
    }

    public String getParkingObjectData() {
        // Unlike most getters here, this defaults to null, so callers must handle a missing value
        // before parsing it.
        return prefs.getString("parkingObjectData", null);
    }

    public void setParkingObjectData(String data) {
        editor.putString("parkingObjectData", data).apply();
    }

    public String getGeofenceData() {
        // Defaults to the text of an empty JSON array, so a parser reading it before any save gets
        // no geofences rather than failing.
        return prefs.getString("geofenceData", "[]");
    }

    public void setGeofenceData(String data) {
        editor.putString("geofenceData", data).apply();
    }


    public void setSwState(Boolean value) {
        editor.putBoolean("swState", value).apply();
    }

    public boolean isSwState() {
        return prefs.getBoolean("swState", true);
    }

    public void setRefreshInterval(int value) {
        editor.putInt("REFRESH_INTERVAL", value).apply();
    }

    public int getRefreshInterval() {
        return prefs.getInt("REFRESH_INTERVAL", 10000);
    }

    /** Whether a tracking screen's timer is polling the server now. */
    public void setTimerRunning(boolean timerRunning) {
        editor.putBoolean("timerRunning", timerRunning).apply();
    }

    /** Whether the tracking screen's title shows the selected vehicle; on unless set off. */
    public boolean isShowVehicleTitle() {
        return prefs.getBoolean("showVehicleTitle", true);
    }

    public void logout() {
        // Reads the user id before the wipe so it survives logout; every other key, including the
        // login flag, the cached device id and the attachment counter, is removed.
        String userId = getUserId();
        // The clear goes through a fresh editor and is applied first, so it cannot remove the
        // UserID put next. Any puts still pending on the shared editor are written along with
        // UserID.
        prefs.edit().clear().apply();
        editor.putString("UserID", userId).apply();
    }

    public void saveLoginDetail(LoginDetail loginDetail, String password) {
        // All these puts are queued and written by the single apply at the end, so readers never
        // see half of a session saved.
        editor.putBoolean("IsLoggedIn", true);
        editor.putString("UserID", loginDetail.getUserId());
        // parseInt throws NumberFormatException for a non-numeric group id. The puts already
        // queued above then stay pending on the shared editor until another method applies it, and
        // onLogin is not called.
        editor.putInt("userGroupId", Integer.parseInt(loginDetail.getUserGroupId()));
        editor.putString("userName", loginDetail.getUserName());
        editor.putString("userType", loginDetail.getUserType());
        editor.putString("resellerId", loginDetail.getReSellerId());
        editor.putString("Password", password);
        editor.putString("timeZone", loginDetail.getTimeZone());
        editor.putLong("serverTime", loginDetail.getServerTime());
        editor.putString("timeFormat", AppHelper.getTimePattern(loginDetail.getTimeFormate()));
        editor.putString("dateFormat", loginDetail.getUserRights().getsUserDateFormate());
        editor.putInt("userLevelId", loginDetail.getUserRights().getsUserLevelRights());

        editor.putBoolean("isGeofence", loginDetail.isGeofence());
        editor.putBoolean("isBatteryVoltage", loginDetail.isBatteryVoltage());
        editor.putBoolean("isBatteryPercentage", loginDetail.isBatteryPercentage());

        editor.putString("supportName", loginDetail.getSupportName());
        editor.putString("supportMail", loginDetail.getSupportEmail());
        editor.putString("supportCall", loginDetail.getSupportMobile());
        editor.putInt("supportLogo", loginDetail.getSupportLogo());
        editor.putBoolean("showSupportDetail", loginDetail.isShowSupportDetail());
        editor.putBoolean("enableSecurityPin", loginDetail.isSecurityPinEnable());
        editor.putBoolean("showMarkerLabel", loginDetail.isShowMarkerLabel());
        editor.apply();
        // Runs after the apply, so anything it triggers already reads the new session values from
        // prefs.
        VTSApplication.instance.onLogin();
    }

    public boolean isSecurityPinEnabled() {
        return prefs.getBoolean("enableSecurityPin", false);
    }

    public String getDashboardScreenId() {
        return prefs.getString("dashboardScreenId", "1258");
    }
    public String getLiveTrackingScreenId() {
        return prefs.getString("liveTrackingScreenId", "1475");
    }
    public void setLiveTrackingScreenId(String liveTrackingScreenId) {
        editor.putString("liveTrackingScreenId", liveTrackingScreenId);
        editor.apply();
    }

    public void setDashboardScreenId(String dashboardScreenId) {
        editor.putString("dashboardScreenId", dashboardScreenId);
        editor.apply();
    }

    public String getSupportCall() {
        return prefs.getString("supportCall", "");
    }

    public String getSupportMail() {
        return prefs.getString("supportMail", "");
    }

    public String getSupportName() {
        return prefs.getString("supportName", "");
    }

    public int getSupportLogo() {
        return prefs.getInt("supportLogo", 0);
    }

    public int getUserLevelId() {
        return prefs.getInt("userLevelId", 5);
    }

    public String getDateTimeFormat() {
        // Joins the two formats with a space. Before login the time format is empty, so the result
        // is "dd-MM-yyyy " with a trailing space.
        return getDateFormat().concat(" ").concat(getTimeFormat());
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean("IsLoggedIn", false);
    }

    public String getUserId() {
        return prefs.getString("UserID", "");
    }

    public void setProjectId(String projectId) {
        editor.putString("projectId", projectId).apply();
    }

    public String getProjectId() {
        return prefs.getString("projectId", "16");
    }

    public int getUserGroupId() {
        return prefs.getInt("userGroupId", 0);
    }

    public String getUserName() {
        return prefs.getString("userName", "");
    }

    public String getPassword() {
        return prefs.getString("Password", "");
    }

    public String getTimeZone() {
        return prefs.getString("timeZone", "Asia/Kolkata");
    }

    public String getUserDisplayName() {
        // Reads the same userName key as getUserName, so the two getters always return the same
        // value.
        return prefs.getString("userName", "");
    }

    public void setShowChangePassword(boolean value) {
        editor.putBoolean("isShowChangePassword", value).apply();
    }

    public boolean isShowSupportDetail() {
        return prefs.getBoolean("showSupportDetail", false);
    }

    public boolean isShowChangePassword() {
        return prefs.getBoolean("isShowChangePassword", false);
    }

    public String getTimeFormat() {
        return prefs.getString("timeFormat", "");
    }

    public String getDateFormat() {
        return prefs.getString("dateFormat", "dd-MM-yyyy");
    }

    public void setVibrate(Boolean isVibrate) {
        editor.putBoolean("vibrate", isVibrate).apply();
    }

    public boolean isVibrate() {
        return prefs.getBoolean("vibrate", true);
    }

    public boolean isSound() {
        return prefs.getBoolean("sound", true);
    }

    public void setSound(Boolean isSoundEnable) {
        editor.putBoolean("sound", isSoundEnable).apply();
    }

    public boolean isSmooth() {
        return prefs.getBoolean("isSmooth", false);
    }

    public void setSmooth(boolean smooth) {
        editor.putBoolean("isSmooth", smooth).apply();
    }

    public void setFcmSenderId(String fcmSenderId) {
        editor.putString("fcmSenderId", fcmSenderId).apply();
    }

    public String getFcmSenderId() {
        return prefs.getString("fcmSenderId", "");
    }

    public boolean hasActivationKey() {
        // Tests only whether the key is present, so a stored empty string still counts.
        // resetPreferences puts this key back even when it was absent, which makes this true
        // afterwards.
        return prefs.contains("activationKey");
    }


    public String getActivationKey() {
        // Returns null when the key is absent, whereas after resetPreferences an absent key
        // becomes an empty string.
        return prefs.getString("activationKey", null);
    }

    public void setFcmToken(String fcmToken) {
        editor.putString("fcmToken", fcmToken).apply();
    }

    public String getFcmToken() {
        return prefs.getString("fcmToken", null);
    }

    public String getPortInfo() {
        return prefs.getString("portInfo", "");
    }

    public void setPortInfo(String portInfo) {
        editor.putString("portInfo", portInfo).apply();
    }

    public void setServerName(String serverName) {
        editor.putString("SERVERNAME", serverName).apply();
    }

    public void setIpAddress(String ipAddress) {
        editor.putString("IPADDRESS", ipAddress).apply();
    }


    public void saveServerConfig(String activationKey, String serverName, String ipAddress, String fcmSenderId) {
        // All four keys are queued and written in one apply, so no reader sees a partial server
        // configuration.
        editor.putString("activationKey", activationKey);
        editor.putString("SERVERNAME", serverName);
        editor.putString("IPADDRESS", ipAddress);
        editor.putString("fcmSenderId", fcmSenderId);
        editor.apply();
    }

    public void setGeofence(boolean isGeofence) {
        editor.putBoolean("isGeofence", isGeofence).apply();
    }

    public boolean isGeofence() {
        return prefs.getBoolean("isGeofence", false);
    }

    public void setDocumentTypes(ArrayList<DefaultItem> types) {
        String data = new Gson().toJson(types);
        editor.putString("documentTypes", data).apply();
    }

    public ArrayList<DefaultItem> getDocumentTypes() {
        // With nothing stored, the empty string reaches Gson, which returns null for it, so
        // callers get null rather than an empty list before the first save.
        String data = prefs.getString("documentTypes", "");
        // The anonymous TypeToken subclass keeps the ArrayList<DefaultItem> element type at
        // runtime, which a plain class literal would lose to erasure.
        ArrayList<DefaultItem> obj = new Gson().fromJson(data, new TypeToken<ArrayList<DefaultItem>>() {
        }.getType());
        return obj;
    }

    public void setGpsModelId(String gpsModelId) {
        editor.putString("gpsModelId", gpsModelId).apply();
    }

    public String getGpsModelId() {
        return prefs.getString("gpsModelId", "");
    }

    public void setAppStatus(boolean value) {
        editor.putBoolean("appStatus", value).apply();
    }

    public boolean isAppStatus() {
        return prefs.getBoolean("appStatus", false);
    }

    public void setBatteryPercentage(boolean isBatteryPercentage) {
        editor.putBoolean("isBatteryPercentage", isBatteryPercentage).apply();
    }

    public boolean isBatteryPercentage() {
        return prefs.getBoolean("isBatteryPercentage", false);
    }

    public void setBatteryVoltage(boolean isBatteryVoltage) {
        editor.putBoolean("isBatteryVoltage", isBatteryVoltage).apply();
    }

    public boolean isBatteryVoltage() {
        return prefs.getBoolean("isBatteryVoltage", false);
    }

    /** The status the vehicle list was last filtered by. */
    public void setSelectedStatus(String status) {
        editor.putString("selectedStatus", status).apply();
    }

    public void setTotalVehicles(int totalVehicles) {
        editor.putInt("totalVehicles", totalVehicles).apply();
    }

    /** The live map's search; it is written with the next apply, as saveLiveTrackingSearch does. */
    public void setLiveTrackingSearch(String search) {
        editor.putString("liveTrackingSearch", search);
    }

    public void saveLiveTrackingSearch() {
        // Applies everything pending on the shared editor. If setLiveTrackingSearch was not called
        // since the last apply, nothing new is written for the search.
        editor.apply();
    }

    public int getVendorCode() {
        return prefs.getInt("vendorCode", 0);
    }

    /** The live tracking screen starts afresh. */
    public void resetTrackingState() {
        // Only the open flag is cleared; every other tracking-related key keeps its stored value.
        setLiveTrackingOpen(false);
    }

    public boolean isLiveTrackingOpen() {
        return prefs.getBoolean("isLiveTrackingOpen", false);
    }

    public void setLiveTrackingOpen(boolean value) {
        editor.putBoolean("isLiveTrackingOpen", value).apply();
    }

    public void setMapProviderData(String mapProviderData) {
        editor.putString("mapProviderData", mapProviderData).apply();
    }

    public String getMapProviderData() {
        return prefs.getString("mapProviderData", "");
    }


    public void setMapProvider(String mapProvider) {
        editor.putString("mapProvider", mapProvider).apply();
    }

    public String getMapProvider() {
        return prefs.getString("mapProvider", "");
    }

    public void setParkingSound(Boolean isOn) {
        editor.putBoolean("parkingSound", isOn).apply();
    }

    public void setShowMarkerLabel(Boolean isOn) {
        editor.putBoolean("showMarkerLabel", isOn).apply();
    }

    /**
     * Returns a boxed Boolean, but never null, since getBoolean falls back to false.
     */
    public Boolean getShowMarkerLabel() {
        return prefs.getBoolean("showMarkerLabel", false);
    }

    public String getAppLanguage() {
        return prefs.getString("appLanguage", "en");
    }

    public void setAppLanguage(String appLanguage) {
        editor.putString("appLanguage", appLanguage).apply();
    }
    public void setMapTypePosition(int mapTypePosition) {
        editor.putInt("mapTypePosition", mapTypePosition).apply();
    }

    public int getMapTypePosition() {
        return prefs.getInt("mapTypePosition", 0);
    }

    public void setTrafficLayer(boolean trafficLayer) {
        editor.putBoolean("trafficLayer", trafficLayer).apply();
    }

    public boolean isTrafficLayer() {
        return prefs.getBoolean("trafficLayer", false);
    }

    public boolean isServiceStatus() {
        return prefs.getBoolean("serviceStatus", false);
    }

    public void setServiceStatus(boolean serviceStatus) {
        editor.putBoolean("serviceStatus", serviceStatus).apply();
    }

    public boolean isMobilFoxPackage() {
        // Checks the running app's package name through the context, unlike getOverSpeed, which
        // reads the stored packageName key.
        return context.getPackageName().contains("mobilfox");
    }

    public int decrementAttachmentId() {
        // Counts down from zero: the first call stores and returns -1, the next -2, and so on.
        // logout and resetPreferences remove the key, so numbering restarts at -1.
        int attachmentId = prefs.getInt("attachmentId", 0) - 1;
        editor.putInt("attachmentId", attachmentId).apply();
        return attachmentId;
    }

    public void setAppReviewCount(int appReviewCount) {
        editor.putInt("appReviewCount", appReviewCount).apply();
    }

    public int getAppReviewCount() {
        return prefs.getInt("appReviewCount", 0);
    }

    public void setOverSpeed(int overSpeed) {
        editor.putInt("overSpeed", overSpeed).apply();
    }

    public int getOverSpeed() {
        // The default depends on the stored packageName, not the running app: 120 for
        // "com.taltator.dsntracking.vts", otherwise 60. A stored overSpeed always wins.
        int overSpeed = getPackageName().equals("com.taltator.dsntracking.vts") ? 120 : 60;
        return prefs.getInt("overSpeed", overSpeed);
    }

    public void setBaseUrl(String baseUrl) {
        editor.putString("baseUrl", baseUrl).apply();
    }

    public boolean isServerIp() {
        // Defaults to true, and resetPreferences also writes true explicitly, so it reads true
        // after a reset either way.
        return prefs.getBoolean("serverIP", true);
    }

    /**
     * Keeps the server name, IP address, user id, activation key, FCM sender id and base URL, and
     * forces serverIP on. A key that was absent comes back holding the default it was read with,
     * such as an empty string.
     */
    public void resetPreferences() {
        String serverName = prefs.getString("SERVERNAME", "");
        String ipAddress = prefs.getString("IPADDRESS", "");
        String activationKey = prefs.getString("activationKey", "");
        String userId = getUserId();

        String baseUrl = prefs.getString("baseUrl", "https://tracking.example/");
        String fcmSenderId = prefs.getString("fcmSenderId", "");
        // Clearing the shared editor also drops any puts still pending on it, such as unapplied
        // searches. The kept values are re-put only after this apply, so the clear cannot
        // discard them.
        editor.clear().apply();
        editor.putString("SERVERNAME", serverName);
        editor.putString("IPADDRESS", ipAddress);
        editor.putString("UserID", userId);
        editor.putString("activationKey", activationKey);
        editor.putString("fcmSenderId", fcmSenderId);
        editor.putString("baseUrl", baseUrl);
        editor.putBoolean("serverIP", true);
        editor.apply();
    }

    public String getBaseUrl() {
        // Shares its default with resetPreferences, so a reset with no stored URL writes this same
        // default into the file.
        return prefs.getString("baseUrl", "https://tracking.example/");
    }

    public boolean isPreviewMap() {
        return prefs.getBoolean("previewMap", false);
    }

    public void setPreviewMap(boolean previewMap) {
        editor.putBoolean("previewMap", previewMap).apply();
    }
    public void clearSpToken() {
        editor.remove("spToken").apply();
    }

    @SuppressLint("HardwareIds")
    public String getDeviceId() {
        // The id is computed once and cached under imeiN0. Later calls return the cached text even
        // if the platform value changes, until logout or a reset removes the key and it is
        // computed again.
        if (prefs.contains("imeiN0"))
            return prefs.getString("imeiN0", "");

        String deviceId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            deviceId = Build.SERIAL;
        }
        // Stored through the shared editor, so any puts pending there are written as well.
        editor.putString("imeiN0", deviceId).apply();

        return deviceId;
    }

    public void setStartUpPosition(String startUpDetails) {
        // Uses a fresh editor, so it does not write puts pending on the shared one.
        // Integer.valueOf throws NumberFormatException for null or non-numeric text: "2" stores 2,
        // but "two" throws and nothing is stored.
        prefs.edit().putInt("startUpPosition", Integer.valueOf(startUpDetails)).apply();
    }

    public int getStartUpPosition() {
        // Defaults to 1 when the key was never set or after clearStartUpPosition removes it.
        return prefs.getInt("startUpPosition", 1);
    }

    public void clearStartUpPosition() {
        editor.remove("startUpPosition").apply();
    }

    public String getUserType() {
        return prefs.getString("userType", "NormalUser");
    }

    public String getResellerId() {
        return prefs.getString("resellerId", "0");
    }
}
