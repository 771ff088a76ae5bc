package com.taltator.flitrack.vts.models;

import java.io.Serializable;

/**
 * One day of a port's temperature: the time of the reading and its lowest and highest values.
 */
public class TemperatureDetailItem implements Serializable {
    /**
     * Serializable, so the item can be passed whole to the screen it opens.
     */
    private long millis;
    private int portId;
    /**
     * An unset reading is 0.0, which cannot be told apart from a real reading of 0.
     */
    private double minTemperature;
    private double maxTemperature;

    public long getMillis() {
        return millis;
    }

    public int getPortId() {
        return portId;
    }

    public double getMinTemperature() {
        return minTemperature;
    }

    public double getMaxTemperature() {
        return maxTemperature;
    }
}
