package com.taltator.flitrack.vts.models;

/**
 * One choice of the device screens' lists: its server id and the name shown.
 */
public class AddDeviceSpinnerItem {
    /**
     * Both fields are fixed at construction; the getters return these same fields.
     */
    public final int id;
    public final String name;

    public AddDeviceSpinnerItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The name, as the lists show and filter it. */
    @Override
    public String toString() {
        return name;
    }
}
