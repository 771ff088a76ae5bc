package com.taltator.flitrack.vts.reports;

import androidx.fragment.app.Fragment;

/**
 * The RFID report; the drawer opens it.
 */
public class RfIdReport extends Fragment {
}
