package com.taltator.flitrack.vts.masterreport.railwayemployee;

import androidx.fragment.app.Fragment;

/**
 * The railway employee report; the drawer opens it.
 */
public class MasterRailwayEmployeeSummary extends Fragment {
}
