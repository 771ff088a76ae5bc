package com.taltator.flitrack.vts.reports.announcement;

import androidx.fragment.app.Fragment;

/**
 * The announcements; the drawer opens it.
 */
public class AnnouncementDetail extends Fragment {
}
