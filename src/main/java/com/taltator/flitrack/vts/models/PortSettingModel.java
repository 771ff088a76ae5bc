package com.taltator.flitrack.vts.models;

/**
 * A digital port of a device, by name, and whether the user chose it.
 */
public class PortSettingModel {
    private final String portName;
    /**
     * isSelect starts false; only the name is fixed at construction.
     */
    private boolean isSelect;

    public PortSettingModel(String portName) {
        this.portName = portName;
    }

    public String getPortName() {
        return portName;
    }

    public boolean getIsSelect() {
        return isSelect;
    }

    public void setIsSelect(boolean isSelect) {
        this.isSelect = isSelect;
    }
}
