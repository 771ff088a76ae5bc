package com.taltator.flitrack.vts.models;

import com.taltator.flitrack.vts.roomdatabase.entity.AttachmentItem;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A GPS device with the vehicle it is fitted to, as the device list passes it to the edit screen.
 */
public class GpsDeviceItem implements Serializable {
    /**
     * Every id here is a String, although other models hold ids as ints.
     */
    public String gpsDeviceId;
    public String gpsDeviceName;
    public String imeiNumber;
    public String simNumber;
    public String vehicleId;
    public String vehicleNo;
    public String vehicleName;
    public String companyId;
    public String locationId;
    public String location;
    public String deviceModelId;
    public String deviceModel;
    /** The saved ports: a JSON array of {PROPERTYNAME, PORTALLOCATION, DEVICEPORTSPECIFICATIONID}. */
    public String portSpecification;
    public String timeZone;
    public String createdDate;
    public String expireDate;
    /**
     * Because the item is Serializable, AttachmentItem must be Serializable as well, or passing
     * the item fails at run time.
     */
    public ArrayList<AttachmentItem> documents;

    public String getVehicleNo() {
        return vehicleNo;
    }

    public String getDeviceModel() {
        return deviceModel;
    }
}
