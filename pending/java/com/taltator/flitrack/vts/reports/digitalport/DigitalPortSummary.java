// Build placeholder: the real DigitalPortSummary is in src/main/java but does not compile yet; the issue
// that brings it into the build deletes this file. Only what MainActivity names.
package com.taltator.flitrack.vts.reports.digitalport;

import androidx.fragment.app.Fragment;

public class DigitalPortSummary extends Fragment {
}
