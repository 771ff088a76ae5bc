package com.taltator.flitrack.vts.reports.stoppage;

import androidx.fragment.app.Fragment;

/**
 * The stoppage summary; the drawer opens it.
 */
public class StoppageSummary extends Fragment {
}
