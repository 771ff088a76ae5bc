package com.taltator.flitrack.vts.models;

/**
 * A vehicle of the user; checked marks it chosen in a list (id 0: the "all" row).
 */
public class VehicleItem {
    private int vehicelId;
    private String vehicleName;
    /**
     * Transient, so serialization skips it and it starts false on every item read.
     */
    private transient boolean checked;

    public int getVehicelId() {
        return vehicelId;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
