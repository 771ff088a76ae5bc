package com.taltator.flitrack.vts.models;

/**
 * The distance summary reads the vehicle and the distance it covered in the range (km).
 */
public class TravelSummaryItem {
    private String vehicleNo;
    /**
     * Kilometres covered in the report's range, as the server sends it.
     */
    private double distance;

    public String getVehicleNo() {
        return vehicleNo;
    }

    public double getDistance() {
        return distance;
    }
}
