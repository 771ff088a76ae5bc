/*
 * Immutable reading built only through its constructor. All six values are final Strings, so
 * numbers arrive already formatted and nothing here parses them or can fail on them.
 */
package com.taltator.flitrack.vts.models;

/**
 * One temperature sensor reading of a vehicle with its port, the battery and the BLE voltage.
 */
public class TemperatureItems {
    private final String temperature;
    private final String temperaturePort;
    private final String unit;
    private final String battery;
    private final String batteryPort;
    private final String bleVoltage;

    /**
     * The order is temperature, its port, unit, battery, its port, then BLE voltage. Since every
     * parameter is a String, swapping two still compiles, so keep callers in this order.
     */
    public TemperatureItems(String temperature, String temperaturePort, String unit, String battery,
                            String batteryPort, String bleVoltage) {
        this.temperature = temperature;
        this.temperaturePort = temperaturePort;
        this.unit = unit;
        this.battery = battery;
        this.batteryPort = batteryPort;
        this.bleVoltage = bleVoltage;
    }

    public String getTemperature() {
        return temperature;
    }

    public String getTemperaturePort() {
        return temperaturePort;
    }

    public String getUnit() {
        return unit;
    }

    public String getBattery() {
        return battery;
    }

    public String getBatteryPort() {
        return batteryPort;
    }

    public String getBleVoltage() {
        return bleVoltage;
    }
}
