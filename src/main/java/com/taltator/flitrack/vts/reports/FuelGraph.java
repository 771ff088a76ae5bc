package com.taltator.flitrack.vts.reports;

import androidx.fragment.app.Fragment;

/**
 * The fuel graph; the drawer opens it.
 */
public class FuelGraph extends Fragment {
}
