package com.taltator.flitrack.vts.models;

import java.io.Serializable;

/**
 * One alert of a vehicle: what happened (connected entity and ignition state), where and when.
 */
public class AlertDetailItem implements Serializable {
    public String vehicle_number;
    public String connected_entity;
    public String ignition_type;
    /**
     * An unset LAT or LON reads 0.0, not null. Serializable requires every field type to be
     * serializable too.
     */
    public double LAT;
    public double LON;
    public String alert_datetime;
    public String location;
}
