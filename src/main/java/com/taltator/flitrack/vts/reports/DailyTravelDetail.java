package com.taltator.flitrack.vts.reports;

import androidx.fragment.app.Fragment;

/**
 * The daily travel detail report; the drawer opens it.
 */
public class DailyTravelDetail extends Fragment {
}
