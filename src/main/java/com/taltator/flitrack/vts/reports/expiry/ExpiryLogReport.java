package com.taltator.flitrack.vts.reports.expiry;

import androidx.fragment.app.Fragment;

/**
 * The expiry log report; the main screen opens it.
 */
public class ExpiryLogReport extends Fragment {
}
