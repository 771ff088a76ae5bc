package com.taltator.flitrack.vts.reports.fuel;

import androidx.fragment.app.Fragment;

/**
 * The estimated fuel report; the drawer opens it.
 */
public class EstimatedFuel extends Fragment {
}
