package com.taltator.mytrack.vts;

/**
 * The build's constants.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.taltator.mytrack.vts";

    private BuildConfig() {
    }
}
