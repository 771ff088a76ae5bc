package com.taltator.flitrack.vts.models;

/**
 * A vehicle with the due dates of its insurance, tax and fitness certificate (cf).
 */
public class VehicleServiceBean {
    private String vehicleNo;
    /**
     * The three due dates stay plain text, in whatever form they arrive; nothing here parses them.
     */
    private String insurance;
    private String tax;
    private String cf;
    private String vehicletype;

    public String getVehicleNo() {
        return vehicleNo;
    }

    public String getInsurance() {
        return insurance;
    }

    public String getTax() {
        return tax;
    }

    public String getCf() {
        return cf;
    }

    public String getVehicletype() {
        return vehicletype;
    }
}
