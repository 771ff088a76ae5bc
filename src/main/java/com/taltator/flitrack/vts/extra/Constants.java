package com.taltator.flitrack.vts.extra;

/**
 * Request codes and map constants.
 */
public final class Constants {
    /** The request code of the location settings dialog. */
    public static final int REQUEST_CHECK_SETTINGS = 1003;
    /** A map marker that stands for a vehicle. */
    public static final int MARKER_TYPE_VEHICLE = 1;
    /** The fill alpha of geofence shapes. */
    public static final float GEOFENCE_ALPHA = 0.3f;

    private Constants() {
    }
}
