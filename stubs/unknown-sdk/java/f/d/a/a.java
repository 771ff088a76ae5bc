// Stand-in for an SDK that Activation calls, for the package com.taltator.flitrack.vts only,
// under a made-up name (f.d.a.a.b(Activity)) that nothing in the code identifies: it does nothing.
package f.d.a;

import android.app.Activity;

public final class a {
    private a() {
    }

    public static void b(Activity activity) {
    }
}
