package com.taltator.flitrack.vts.fragments;

import androidx.fragment.app.Fragment;

/**
 * The reports home; the drawer opens it.
 */
public class ReportsHome extends Fragment {
}
