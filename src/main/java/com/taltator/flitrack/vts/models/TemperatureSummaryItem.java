/*
 * Read-only summary row with no setters or constructor, so its fields come from reflection and
 * otherwise stay null, or 0 for portId. It is Serializable with only String and int fields, which
 * lets the whole object travel in an Intent extra as is.
 */
package com.taltator.flitrack.vts.models;

import java.io.Serializable;

/**
 * One object's temperatures and trip over a report period; the detail screen is opened with it.
 */
public class TemperatureSummaryItem implements Serializable {
    private String objectId;
    private int portId;
    private String objectName;
    /**
     * Average, minimum and maximum are kept as text, apart from temperatureUnit, so a display
     * joins value and unit itself; nothing here compares or converts them.
     */
    private String avgTemp;
    private String minTemp;
    private String maxTemp;
    private String temperatureUnit;
    private String distance;
    private String distanceUnit;
    private String startLocation;
    private String endLocation;

    public String getObjectId() {
        return objectId;
    }

    public int getPortId() {
        return portId;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getAvgTemp() {
        return avgTemp;
    }

    public String getMinTemp() {
        return minTemp;
    }

    public String getMaxTemp() {
        return maxTemp;
    }

    public String getTemperatureUnit() {
        return temperatureUnit;
    }

    public String getDistance() {
        return distance;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public String getStartLocation() {
        return startLocation;
    }

    public String getEndLocation() {
        return endLocation;
    }
}
