package com.taltator.flitrack.vts.models;

import java.util.ArrayList;

/**
 * One property of a device model's port specification, the ports it may take (index 0 is
 * "Select", id 0) and, for a saved device, the port allocated to it.
 */
public class PortAllocationItem {
    public final boolean isAllocated;
    public final String devicePortSpecificationId;
    public final int modelPortSpecificationId;
    public final String propertyName;
    public final String propertyCategory;
    /**
     * The given list is stored as is, not copied. Its index 0 is the "Select" choice with id 0.
     */
    public final ArrayList<AddDeviceSpinnerItem> portAllocations;
    /** The id of the chosen port; 0 when none is chosen. */
    public int selectedPortId;

    public PortAllocationItem(boolean isAllocated, String devicePortSpecificationId, int modelPortSpecificationId,
                              String propertyName, String propertyCategory,
                              ArrayList<AddDeviceSpinnerItem> portAllocations, String portAllocation) {
        this.isAllocated = isAllocated;
        this.devicePortSpecificationId = devicePortSpecificationId;
        this.modelPortSpecificationId = modelPortSpecificationId;
        this.propertyName = propertyName;
        this.propertyCategory = propertyCategory;
        this.portAllocations = portAllocations;
        // An empty string gives 0 ("Select") and "12" gives 12. A null portAllocation throws
        // NullPointerException, and " 12" or "abc" throws NumberFormatException.
        this.selectedPortId = portAllocation.isEmpty() ? 0 : Integer.parseInt(portAllocation);
    }
}
