package com.taltator.flitrack.vts.fragments;

import androidx.fragment.app.Fragment;

/**
 * The vehicle list by status; the main screen opens it.
 */
public class VehicleStatusFragment extends Fragment {
}
