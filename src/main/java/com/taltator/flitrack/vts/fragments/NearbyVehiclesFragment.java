package com.taltator.flitrack.vts.fragments;

import androidx.fragment.app.Fragment;

/**
 * The nearby vehicles screen; the drawer opens it.
 */
public class NearbyVehiclesFragment extends Fragment {
}
