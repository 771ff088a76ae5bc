package com.taltator.flitrack.vts.models;

/**
 * A vehicle offered by the live tracking search.
 */
public class LiveTrackingVehicleFind {
    /**
     * Only deserialization sets this; there is no setter or constructor for it.
     */
    private String vehicleNumber;

    public String getVehicleNumber() {
        return vehicleNumber;
    }
}
