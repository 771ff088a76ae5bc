package com.taltator.flitrack.vts.models;

import java.util.ArrayList;

/**
 * The digital port summary: one vehicle and its ports with their event counts in the range.
 */
public class DigitalPortSummaryItem {
    private String vehicleId;
    private String vehicleNo;
    /**
     * When the reply lacks the key, ports is null. The getter hands out this same list, so callers
     * share it.
     */
    private ArrayList<Ports> ports;

    public String getVehicleId() {
        return vehicleId;
    }

    public String getVehicleNo() {
        return vehicleNo;
    }

    public ArrayList<Ports> getPorts() {
        return ports;
    }

    /** One port of the vehicle: its name, number and how many events it had. */
    public static class Ports {
        private String port;
        /**
         * port is the shown name and portNo the number; events is 0 when unset.
         */
        private int portNo;
        private int events;

        public String getPort() {
            return port;
        }

        public int getPortNo() {
            return portNo;
        }

        public int getEvents() {
            return events;
        }
    }
}
