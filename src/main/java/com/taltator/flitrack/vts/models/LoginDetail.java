/*
 * Read-only view of the login reply. No constructor or setter assigns its fields, so they are
 * filled by reflection and otherwise keep Java defaults: false for every flag, 0 for serverTime
 * and supportLogo, and null for the strings, userRights, screenInfo and mapData. Only featureInfo
 * starts as an empty list, so a fresh instance can be tested without a null check. Getters return
 * the lists themselves, not copies.
 */
package com.taltator.flitrack.vts.models;

import java.util.ArrayList;

/**
 * The user's login detail as the server sends it.
 */
public class LoginDetail {
    private String userId;
    private String userGroupId;
    private String userName;
    private String userType;
    private String reSellerId;
    private String timeZone;
    /**
     * serverTime is kept as the raw long; nothing here converts it against timeZone.
     */
    private long serverTime;
    private String timeFormate;
    /**
     * userRights is null when unset, so getsUserDateFormate and getsUserLevelRights need a null
     * check on the holder first.
     */
    private UserRights userRights;
    private boolean isGeofence;
    private boolean isBatteryVoltage;
    private boolean isBatteryPercentage;
    private String supportName;
    private String supportEmail;
    private String supportMobile;
    private int supportLogo;
    private boolean showSupportDetail;
    private boolean securityPinEnable;
    private boolean showMarkerLabel;
    private boolean showChangePassword;
    /**
     * screenInfo holds its ids as strings, so a lookup must compare text, not numbers.
     */
    private ArrayList<String> screenInfo;
    /**
     * The empty list is only the starting value; whatever later writes the field can replace it.
     */
    private ArrayList<String> featureInfo = new ArrayList<>();
    private ArrayList<MapTypeBean> mapData;

    public String getUserId() {
        return userId;
    }

    public String getUserGroupId() {
        return userGroupId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserType() {
        return userType;
    }

    public String getReSellerId() {
        return reSellerId;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public long getServerTime() {
        return serverTime;
    }

    public String getTimeFormate() {
        return timeFormate;
    }

    public UserRights getUserRights() {
        return userRights;
    }

    public boolean isGeofence() {
        return isGeofence;
    }

    public boolean isBatteryVoltage() {
        return isBatteryVoltage;
    }

    public boolean isBatteryPercentage() {
        return isBatteryPercentage;
    }

    public String getSupportName() {
        return supportName;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public String getSupportMobile() {
        return supportMobile;
    }

    public int getSupportLogo() {
        return supportLogo;
    }

    public boolean isShowSupportDetail() {
        return showSupportDetail;
    }

    public boolean isSecurityPinEnable() {
        return securityPinEnable;
    }

    public boolean isShowMarkerLabel() {
        return showMarkerLabel;
    }

    public boolean isShowChangePassword() {
        return showChangePassword;
    }

    /** The maps the user may pick; one is the default. */
    public ArrayList<MapTypeBean> getMapData() {
        return mapData;
    }

    /** The ids of the modules the user may open. */
    public ArrayList<String> getScreenInfo() {
        return screenInfo;
    }

    /** The ids of the optional features the user has, e.g. "1611" for temperature. */
    public ArrayList<String> getFeatureInfo() {
        return featureInfo;
    }

    /** The user's date format and level. */
    public static class UserRights {
        private String sUserDateFormate;
        /**
         * sUserLevelRights is 0 when unset, the int default.
         */
        private int sUserLevelRights;

        public String getsUserDateFormate() {
            return sUserDateFormate;
        }

        public int getsUserLevelRights() {
            return sUserLevelRights;
        }
    }
}
