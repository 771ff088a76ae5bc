// Build placeholder: the real LiveTrackingFragment is in src/main/java but does not compile yet; the issue
// that brings it into the build deletes this file. Only what MainActivity names.
package com.taltator.flitrack.vts.fragments;

import androidx.fragment.app.Fragment;

public class LiveTrackingFragment extends Fragment {
}
