package com.taltator.flitrack.vts.reports.digitalport;

import com.taltator.flitrack.vts.widgets.BaseActivity;

/**
 * The events of one vehicle port; the digital port summary opens it with the range (FROM_DATE,
 * TO_DATE millis), vehicleId, vehicleNo, the port's name, portNo and events.
 */
public class DigitalPortDetailActivity extends BaseActivity {
}
