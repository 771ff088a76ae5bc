package com.taltator.flitrack.vts.models;

/**
 * A vehicle found near a place.
 */
public class FindNearbyVehicleModel {
    /**
     * Only deserialization sets this; there is no setter or constructor for it.
     */
    private String vehicleNumber;

    public String getVehicleNumber() {
        return vehicleNumber;
    }
}
