package com.taltator.flitrack.vts.fragments;

import androidx.fragment.app.Fragment;

/**
 * The GPS device screen; the drawer opens it.
 */
public class ParkingFragment extends Fragment {
}
