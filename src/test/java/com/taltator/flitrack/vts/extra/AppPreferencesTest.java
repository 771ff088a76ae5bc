/*
 * Checks that AppPreferences returns the refresh interval and the two screen ids exactly as they
 * were set.
 */
package com.taltator.flitrack.vts.extra;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {
    @Test
    public void theSettersKeepWhatTheyAreGiven() {
        // getInstance takes the Robolectric application context, and every value is read back
        // through this same instance.
        AppPreferences preferences = AppPreferences.getInstance(ApplicationProvider.getApplicationContext());
        preferences.setRefreshInterval(30000);
        assertEquals(30000, preferences.getRefreshInterval());
        preferences.setLiveTrackingScreenId("1480");
        assertEquals("1480", preferences.getLiveTrackingScreenId());
        preferences.setDashboardScreenId("1260");
        assertEquals("1260", preferences.getDashboardScreenId());
    }
}
