package com.taltator.flitrack.vts.masterreport.temprature;

import com.taltator.flitrack.vts.widgets.BaseActivity;

/**
 * The readings of one day of a port's temperature; the detail screen opens it with the detail
 * item, PORT_ID, OBJECT_ID, objectName and the day's range (FROM_DATE, TO_DATE calendars).
 */
public class MasterTemperatureDetailSummaryActivity extends BaseActivity {
}
