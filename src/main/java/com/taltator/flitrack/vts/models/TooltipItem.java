/*
 * Holds one vehicle's latest reply row, mostly as public String fields that can be read directly
 * or through matching getters, which only return them. Only getPosition computes anything: it
 * parses the two coordinate texts into a fresh LatLng on each call. Numbers, flags and port states
 * stay text, so callers compare or parse them themselves. The nested classes hold the per-port
 * temperatures, the drivers and extra sensor values, and all of them are Serializable so the item
 * can be passed whole between screens.
 */
package com.taltator.flitrack.vts.models;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.List;

/**
 * One vehicle's latest data (the server's getToolTipData row), as the single-vehicle screen shows
 * it. The fields carry the server's key names; values are texts as the server sends them, "--" or
 * "NA" when unknown, and null when the vehicle has no such reading.
 */
public class TooltipItem implements Serializable {
    /**
     * The only int among the reply fields; it is 0 when never set.
     */
    public int VEHICLE_ID;
    public String VEHICLE_NUMBER;
    public String VEHICLETYPE;
    public String VEHICLESTATUS;
    /**
     * Kept as text. getPosition parses these two, while getLat and getLon return them raw.
     */
    public String LATITUDE;
    public String LONGITUDE;
    public String ANGLE;
    public String LOCATION;
    public String DATA_RECEIVED_TIME;
    public String SPEED;
    public String SPEEDUNIT;
    public String AVG_SPEED;
    public String MAX_SPEED;
    public String ODOMETER;
    public String FUEL;
    public String TRAVELDURATION;
    public String TRAVELDISTANCE;
    public String STOPDURATION;
    public String LASTRUNNINGDURATION;
    public String LASTRUNNINGDISTANCE;
    public String LASTPARKDURATION;
    public String ALERT;
    public String BATTERYPERCENT;
    public String DEVICEMODEL;
    public String IMEINO;
    /**
     * These flags stay text, not booleans, so a check compares strings.
     */
    public String ISIMMOBILIZE;
    public String ISSECURITY;
    public String VEHICLE_LICENCE_EXPIRE;
    public String StopSince;
    public String IGNITIONPORT;
    public String ACPORT;
    public String GPSPORT;
    public String DOORPORT;
    public String FUELPORT;
    public String POWERPORT;
    public String SEATPORT;
    /**
     * getTEMPERATURE_DATA and getDRIVER_INFO return these lists themselves, so callers must check
     * for null, and any change they make shows here.
     */
    public List<TemperatureData> TEMPERATURE_DATA;
    public List<DriverInfo> DRIVER_INFO;
    public String nearestPOI;
    public boolean isSpeed;
    /** The visibility (View.VISIBLE, View.GONE) of the port panel. */
    public int allPortCheck;
    public String bleVoltage;
    public String internalbatterypercentage;
    public String internalbatteryvoltage;
    /**
     * sensorData starts as a new instance, so a fresh item never has it null unless whatever fills
     * the item replaces it.
     */
    public SensorData sensorData = new SensorData();

    /**
     * One temperature reading per port, with the paired battery value and its port, all as text.
     */
    public static class TemperatureData implements Serializable {
        public String TEMPERATURE;
        public String TEMPERATURE_PORT;
        public String UNIT;
        public String battery;
        public String batteryPort;
    }

    /**
     * One driver: a name and two contact numbers as text. driverimg has no getter and is read as
     * the field.
     */
    public static class DriverInfo implements Serializable {
        public String DRIVER_NAME;
        public String DRIVER_NO;
        public String DRIVER_NO2;
        /** The id of the driver's photo; "0" when there is none. */
        public String driverimg;

        public String getDRIVER_NAME() {
            return DRIVER_NAME;
        }

        public String getDRIVER_NO() {
            return DRIVER_NO;
        }

        public String getDRIVER_NO2() {
            return DRIVER_NO2;
        }
    }

    public static class SensorData implements Serializable {
        public String externalPower = "";
    }

    /**
     * Precondition: both texts must parse as doubles, since Double.parseDouble throws
     * NullPointerException for null and NumberFormatException for "--" or "NA". For example,
     * "12.5" and "77.25" give LatLng(12.5, 77.25); LatLng then clamps latitude to -90..90 and
     * wraps longitude into -180..180.
     */
    public LatLng getPosition() {
        return new LatLng(Double.parseDouble(LATITUDE), Double.parseDouble(LONGITUDE));
    }

    /**
     * Returns the latitude text as received, so unlike getPosition it never throws on "--".
     */
    public String getLat() {
        return LATITUDE;
    }

    public String getLon() {
        return LONGITUDE;
    }

    /**
     * The getters below return the public fields unchanged, so reading a field directly gives the
     * same value.
     */
    public int getVEHICLE_ID() {
        return VEHICLE_ID;
    }

    public String getVEHICLE_NUMBER() {
        return VEHICLE_NUMBER;
    }

    public String getVEHICLETYPE() {
        return VEHICLETYPE;
    }

    public String getVEHICLESTATUS() {
        return VEHICLESTATUS;
    }

    public String getLATITUDE() {
        return LATITUDE;
    }

    public String getLONGITUDE() {
        return LONGITUDE;
    }

    public String getLOCATION() {
        return LOCATION;
    }

    public String getDATA_RECEIVED_TIME() {
        return DATA_RECEIVED_TIME;
    }

    public String getSPEED() {
        return SPEED;
    }

    public String getSPEEDUNIT() {
        return SPEEDUNIT;
    }

    public String getAVG_SPEED() {
        return AVG_SPEED;
    }

    public String getMAX_SPEED() {
        return MAX_SPEED;
    }

    public String getODOMETER() {
        return ODOMETER;
    }

    public String getFUEL() {
        return FUEL;
    }

    public String getTRAVELDURATION() {
        return TRAVELDURATION;
    }

    public String getTRAVELDISTANCE() {
        return TRAVELDISTANCE;
    }

    public String getSTOPDURATION() {
        return STOPDURATION;
    }

    public String getLASTRUNNINGDURATION() {
        return LASTRUNNINGDURATION;
    }

    public String getLASTRUNNINGDISTANCE() {
        return LASTRUNNINGDISTANCE;
    }

    public String getLASTPARKDURATION() {
        return LASTPARKDURATION;
    }

    public String getALERT() {
        return ALERT;
    }

    public String getBATTERYPERCENT() {
        return BATTERYPERCENT;
    }

    public String getDEVICEMODEL() {
        return DEVICEMODEL;
    }

    public String getIMEINO() {
        return IMEINO;
    }

    public String getISIMMOBILIZE() {
        return ISIMMOBILIZE;
    }

    public String getISSECURITY() {
        return ISSECURITY;
    }

    public String getVEHICLE_LICENCE_EXPIRE() {
        return VEHICLE_LICENCE_EXPIRE;
    }

    public String getIGNITIONPORT() {
        return IGNITIONPORT;
    }

    public String getACPORT() {
        return ACPORT;
    }

    public String getGPSPORT() {
        return GPSPORT;
    }

    public String getDOORPORT() {
        return DOORPORT;
    }

    public String getFUELPORT() {
        return FUELPORT;
    }

    public String getPOWERPORT() {
        return POWERPORT;
    }

    public String getSEATPORT() {
        return SEATPORT;
    }

    public List<TemperatureData> getTEMPERATURE_DATA() {
        return TEMPERATURE_DATA;
    }

    public List<DriverInfo> getDRIVER_INFO() {
        return DRIVER_INFO;
    }
}
