package com.taltator.flitrack.vts.extra;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen names, module titles and the ids that screens hand each other.
 * A screen name is the drawer label of that screen.
 */
public final class AppConstants {
    /**
     * These strings are the drawer labels themselves, so renaming one changes what the drawer
     * shows.
     */
    public static final String screenDashboard = "Dashboard";
    public static final String screenLiveTracking = "Live Tracking";
    public static final String screenVehicleStatus = "Vehicle Status";
    public static final String screenTravelSummary = "Travel Summary";
    public static final String screenDailyTravelDetail = "Daily Travel Detail";
    public static final String screenStoppageSummary = "Stoppage Summary";
    public static final String screenDistanceSummary = "Distance Summary";
    public static final String screenSupport = "Support";
    public static final String screenSystemLog = "System Log";
    public static final String screenGpsDevice = "GPS Device";
    public static final String screenFuelGraph = "Fuel Graph";
    public static final String screenTemperatureReport = "Temperature Report";
    public static final String screenDigitalPort = "Digital Port Summary";
    public static final String screenPatrolMan = "Patrol Man Report";
    public static final String screenRailwayEmployee = "Railway Employee Report";
    public static final String screenEstimatedFuel = "Estimated Fuel";
    public static final String screenGeofenceTrip = "Geofence Trip";
    public static final String screenExpiryLog = "Expiry Log Report";
    public static final String screenAnnouncement = "Announcement";
    public static final String screenWeaponTracking = "Weapon Tracking";
    public static final String screenAlert = "Alert";
    public static final String screenRfIdReport = "RFID Report";
    public static final String screenMachineSummary = "Machine Summary";

    /**
     * Extra names are keys: the screen that puts an extra and the screen that reads it must use
     * the same string, so change both together.
     */
    public static final String extraOpenExpiryLog = "openExpiryLog";
    /** Set on the vehicle list when a dashboard tile opened it. */
    public static final String FROM_DASHBOARD = "fromDashboard";
    public static final String extraReportType = "reportType";
    /** The extras that report screens hand each other: range, object, port and rows. */
    public static final String FROM_DATE = "fromDate";
    public static final String TO_DATE = "toDate";
    public static final String OBJECT_ID = "objectId";
    public static final String PORT_ID = "portId";
    /**
     * These extras carry a whole row object, so its class must be one an Intent can carry,
     * Parcelable or Serializable.
     */
    public static final String TEMPERATURE_SUMMARY_ITEM = "temperatureSummaryItem";
    public static final String TEMPERATURE_DETAIL_ITEM = "temperatureDetailItem";
    /** Intent extras of the document screens: the document's object id and the document itself. */
    public static final String ATTACHMENT_ITEM = "attachmentItem";

    /** The request code of the location settings request that the map screens make. */
    public static final int requestCodeCheckSettings = 1002;

    /** Set when the share screen is opened from the live map. */
    public static boolean isFromLiveTracking;

    /** Whether the parking map is open; cleared when it closes. */
    public static boolean isParkingMapOpen;
    /** The id of the parking alerts' notification. */
    public static final int PARKING_NOTIFICATION_ID = 1002;

    /** The module ids of the logged-in user. */
    public static List<String> enabledModuleIds = new ArrayList<>();

    /** The ids of the optional features the user has, e.g. "1611" for temperature. */
    public static List<String> featureIds = new ArrayList<>();

    /** The names of the device models of the logged-in user, comma-separated. */
    public static String modelNames = "";

    /** Module id to screen name, in drawer order. */
    public static final Map<String, String> moduleTitles = new LinkedHashMap<>();

    /**
     * There are no instances. The mutable static lists and strings hold the logged-in user's state
     * for the whole process until they are assigned again.
     */
    private AppConstants() {
    }
}
