package com.taltator.flitrack.vts.masterreport.patrolman;

import androidx.fragment.app.Fragment;

/**
 * The patrol man report; the drawer opens it.
 */
public class MasterPatrolManSummary extends Fragment {
}
