package com.taltator.flitrack.vts.models;

import java.io.Serializable;

/**
 * A server reply row; its fields come with the screens that read them.
 * The temperature summary of one object's port; the detail screen is opened with it.
 */
public class TemperatureSummaryItem implements Serializable {
    private String objectId;
    private int portId;
    private String objectName;

    public String getObjectId() {
        return objectId;
    }

    public int getPortId() {
        return portId;
    }

    public String getObjectName() {
        return objectName;
    }
}
