/*
 * Read-only RFID row. No code here assigns the six string fields, so each is null until set by
 * reflection, and the getters return them unchanged. dateTime stays raw text and is never parsed.
 */
package com.taltator.flitrack.vts.models;

/**
 * One RFID read of a weapon: where, when and which.
 */
public class RfIdItem {
    private String company;
    private String branch;
    private String rfId;
    private String dateTime;
    private String weaponType;
    private String weaponId;

    public String getCompany() {
        return company;
    }

    public String getBranch() {
        return branch;
    }

    public String getRfId() {
        return rfId;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getWeaponType() {
        return weaponType;
    }

    public String getWeaponId() {
        return weaponId;
    }
}
