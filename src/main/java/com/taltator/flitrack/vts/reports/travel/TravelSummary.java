package com.taltator.flitrack.vts.reports.travel;

import androidx.fragment.app.Fragment;

/**
 * The travel summary; the drawer opens it.
 */
public class TravelSummary extends Fragment {
}
