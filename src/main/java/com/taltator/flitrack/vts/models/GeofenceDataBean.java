/*
 * Holds one geofence as read-only data. Nothing in the class assigns a field, so each keeps its
 * Java default (0, 0.0 or null) until it is set by reflection, and every getter returns its field
 * unchanged.
 */
package com.taltator.flitrack.vts.models;

import java.util.ArrayList;

/**
 * A geofence of the user: its shape type, radius, name, points and colours.
 */
public class GeofenceDataBean {
    private int geotype;
    private double region;
    private String geoname;
    /**
     * getGeopoint hands out this list itself, not a copy, so changes made by a caller show in the
     * bean.
     */
    private ArrayList<GeoPoint> geopoint;
    private String fillColor;
    private String strokeColor;

    public int getGeotype() {
        return geotype;
    }

    public double getRegion() {
        return region;
    }

    public String getGeoname() {
        return geoname;
    }

    public ArrayList<GeoPoint> getGeopoint() {
        return geopoint;
    }

    public String getFillColor() {
        return fillColor;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    /** One point of a geofence. */
    public static class GeoPoint {
        private double lat;
        private double lon;

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }
    }
}
