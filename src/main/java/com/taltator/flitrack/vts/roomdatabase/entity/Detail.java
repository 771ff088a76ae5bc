/*
 * Room row of parking_detail that holds one watched object's id, number, position, IMEI and
 * selected flag. Room reads and writes the private fields through the getters and setters below.
 */
package com.taltator.flitrack.vts.roomdatabase.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A parking object the user watches.
 */
@Entity(tableName = "parking_detail")
public class Detail {
    /**
     * objectId is the key, so ParkingDao.insert with an id that is already stored overwrites that
     * row.
     */
    @PrimaryKey
    private int objectId;
    private String objectNumber;
    /**
     * Stored as 1 or 0; ParkingDao.getSelected returns only the rows stored with 1.
     */
    private boolean isSelected;
    /**
     * Plain doubles; a Detail whose position was never set is stored with 0.0 for both lat and
     * lon.
     */
    private double lat;
    private double lon;
    private String imeiNo;

    public int getObjectId() {
        return objectId;
    }

    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }

    public String getObjectNumber() {
        return objectNumber;
    }

    public void setObjectNumber(String objectNumber) {
        this.objectNumber = objectNumber;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getImeiNo() {
        return imeiNo;
    }

    public void setImeiNo(String imeiNo) {
        this.imeiNo = imeiNo;
    }
}
