package com.taltator.flitrack.vts.extra;

/**
 * The map library that the map screens draw with.
 */
public enum MapProvider {
    /**
     * The application starts with OSM, and a login picks the provider from the map data.
     */
    MAP_PROVIDER_GOOGLE,
    MAP_PROVIDER_OSM
}
