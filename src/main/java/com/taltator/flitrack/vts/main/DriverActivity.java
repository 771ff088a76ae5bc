package com.taltator.flitrack.vts.main;

import com.taltator.flitrack.vts.widgets.BaseActivity;

/**
 * The screen of a vehicle's driver (a soldier, for weapons); it is opened with the driver's record
 * in the extra "DRIVER_INFO".
 */
public class DriverActivity extends BaseActivity {
}
