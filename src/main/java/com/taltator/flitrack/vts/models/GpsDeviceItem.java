package com.taltator.flitrack.vts.models;

import java.io.Serializable;

/**
 * A GPS device of the user and the vehicle it is fitted to.
 */
public class GpsDeviceItem implements Serializable {
    private String vehicleNo;
    private String deviceModel;

    public String getVehicleNo() {
        return vehicleNo;
    }

    public String getDeviceModel() {
        return deviceModel;
    }
}
