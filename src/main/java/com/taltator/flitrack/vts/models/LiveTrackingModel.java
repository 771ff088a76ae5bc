/*
 * Immutable snapshot of one vehicle. The constructor assigns all five final fields once and the
 * getters only return them, so a new status or position means a new instance. No argument is
 * checked, so nulls pass straight through to the getters.
 */
package com.taltator.flitrack.vts.models;

import com.google.android.gms.maps.model.LatLng;

/**
 * A vehicle of the weapon tracking poll: its id, number, status, type and position.
 */
public class LiveTrackingModel {
    private final int vehicleId;
    private final String vehicleNo;
    private final String vehicleStatus;
    private final String vehicleType;
    /**
     * LatLng's coordinates are final too, so the stored position cannot change.
     */
    private final LatLng position;

    public LiveTrackingModel(int vehicleId, String vehicleNo, String vehicleStatus, String vehicleType, LatLng position) {
        this.vehicleId = vehicleId;
        this.vehicleNo = vehicleNo;
        this.vehicleStatus = vehicleStatus;
        this.vehicleType = vehicleType;
        this.position = position;
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public String getVehicleNo() {
        return vehicleNo;
    }

    public String getVehicleStatus() {
        return vehicleStatus;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public LatLng getPosition() {
        return position;
    }
}
