package com.taltator.flitrack.vts.models;

import com.taltator.flitrack.vts.widgets.map.MapMarker;

/**
 * A parking object of the parking map: a vehicle at its position (lat, lon of the marker), with
 * its id, number and the IMEI of its device.
 */
public class ParkingObjectBean extends MapMarker {
    public int objectId;
    public String objectNumber;
    /**
     * imeiNo is kept as text.
     */
    public String imeiNo;

    /**
     * The marker title is read from objectNumber, so it always matches it.
     */
    @Override
    public String getTitle() {
        return objectNumber;
    }
}
