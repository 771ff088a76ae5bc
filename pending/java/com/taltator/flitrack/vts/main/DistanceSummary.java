// Build placeholder: the real DistanceSummary is in src/main/java but does not compile yet; the issue
// that brings it into the build deletes this file. Only what MainActivity names.
package com.taltator.flitrack.vts.main;

import com.taltator.flitrack.vts.widgets.BaseActivity;

public class DistanceSummary extends BaseActivity {
}
