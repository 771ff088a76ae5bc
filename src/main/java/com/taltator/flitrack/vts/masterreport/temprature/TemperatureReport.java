package com.taltator.flitrack.vts.masterreport.temprature;

import androidx.fragment.app.Fragment;

/**
 * The temperature report; the main screen opens it.
 */
public class TemperatureReport extends Fragment {
}
