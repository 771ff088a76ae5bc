package com.taltator.flitrack.vts.models;

import com.google.gson.annotations.SerializedName;

/**
 * A time zone a device can report in.
 */
public class TimeZoneBean {
    /**
     * timezoneValue is the int the server pairs with timezoneName.
     */
    @SerializedName("TIMEZONEVALUE")
    public int timezoneValue;
    @SerializedName("TIMEZONENAME")
    public String timezoneName;
}
