package com.taltator.mytrack.vts;

/**
 * The build's constants.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.taltator.mytrack.vts";
    /** Whether the tooltip shows the geocoder's address instead of the server's location text. */
    public static final boolean GET_GOOGLE_ADDRESS = false;

    private BuildConfig() {
    }
}
