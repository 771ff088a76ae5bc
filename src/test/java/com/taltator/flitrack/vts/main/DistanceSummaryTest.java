/*
 * Checks that each of DistanceSummary's four tabs requests getDistanceSummary for its own date
 * range. The ranges are computed in the user's zone, Asia/Kolkata, while the device's default zone
 * and locale are deliberately different, and each tab's list must show the rows the server
 * returns. select() picks a tab, waits until that tab's fragment has a list adapter and reads its
 * rows; format() renders a calendar as a string in the user's zone. setUp logs in and swaps the
 * JVM defaults; tearDown restores them so later tests see the original ones.
 */
package com.taltator.flitrack.vts.main;

import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.taltator.flitrack.vts.StandInServer;
import com.taltator.mytrack.vts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DistanceSummaryTest {
    /**
     * Zone in which every expected date string is built; it must match the zone the screen uses
     * for the user.
     */
    private static final TimeZone USER_ZONE = TimeZone.getTimeZone("Asia/Kolkata");
    private TimeZone deviceZone;
    private Locale deviceLocale;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // Logs in first because the screen is built without an intent.
        StandInServer.logIn("demo", "demo123");
        // The device is in another zone than the user: the ranges follow the user's.
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // and its weeks start on Monday: the week tab still starts on Monday
        deviceLocale = Locale.getDefault();
        Locale.setDefault(Locale.UK);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
        Locale.setDefault(deviceLocale);
    }

    private static List<String> select(DistanceSummary screen, int tab) throws Exception {
        screen.tabLayout.getTabAt(tab).select();
        // The tab's fragment is taken from the pager's adapter so its own list can be read.
        Fragment fragment = ((FragmentPagerAdapter) screen.viewPager.getAdapter()).getItem(tab);
        // The list adapter is set only when the reply arrives, so a view alone is not enough to
        // read the rows.
        StandInServer.idleUntil(() -> fragment.getView() != null
                && ((ListView) fragment.getView().findViewById(R.id.lvDistance)).getAdapter() != null);
        ListAdapter adapter = ((ListView) fragment.getView().findViewById(R.id.lvDistance)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add((String) adapter.getItem(i));
        }
        return rows;
    }

    private static String format(String pattern, Calendar calendar) {
        // An English locale keeps the digits and the pattern fixed whatever Locale.setDefault has
        // changed.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(USER_ZONE);
        return format.format(calendar.getTime());
    }

    @Test
    public void eachTabLoadsTheDistanceOfItsRangeInTheUsersZone() throws Exception {
        DistanceSummary screen = Robolectric.buildActivity(DistanceSummary.class).setup().get();
        Calendar now = Calendar.getInstance(USER_ZONE);
        String today = format("dd-MM-yyyy", now);

        List<String> rows = select(screen, 0);
        Map<String, String> request = StandInServer.lastRequest("getDistanceSummary");
        assertEquals(today + " 00:00:00", request.get("fromDate"));
        long toMillis = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH) {{
            setTimeZone(USER_ZONE);
        }}.parse(request.get("toDate")).getTime();
        // The first tab ends at the moment of the request, so its end time is only checked to lie
        // within two minutes of the test's clock.
        assertTrue(Math.abs(toMillis - now.getTimeInMillis()) < 120000);
        // The first tab sends Action "Open"; the later tabs send "Filter".
        assertEquals("Open", request.get("Action"));
        assertEquals(today, screen.tvDate.getText().toString());
        assertEquals(Arrays.asList("DL01AB1234  120.5 km", "DL02CD5678  86.0 km", "DL03EF9012  42.5 km"), rows);

        Calendar yesterday = (Calendar) now.clone();
        // One day back, in the user's zone, gives the second tab's whole day from 00:00:00 to
        // 23:59:59.
        yesterday.add(Calendar.DATE, -1);
        assertEquals(Arrays.asList("DL01AB1234  120.5 km", "DL02CD5678  86.0 km", "DL03EF9012  42.5 km"), select(screen, 1));
        request = StandInServer.lastRequest("getDistanceSummary");
        assertEquals(format("dd-MM-yyyy", yesterday) + " 00:00:00", request.get("fromDate"));
        assertEquals(format("dd-MM-yyyy", yesterday) + " 23:59:59", request.get("toDate"));
        assertEquals("Filter", request.get("Action"));

        select(screen, 2);
        request = StandInServer.lastRequest("getDistanceSummary");
        assertEquals(today + " 23:59:59", request.get("toDate"));
        Calendar monday = (Calendar) now.clone();
        // Walks back to Monday in the user's zone; for example, a Thursday takes three steps.
        while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            monday.add(Calendar.DATE, -1);
        }
        assertEquals(format("dd-MM-yyyy", monday) + " 00:00:00", request.get("fromDate"));
        assertEquals(format("dd-MM-yyyy", monday) + " - " + today, screen.tvDate.getText().toString());

        rows = select(screen, 3);
        request = StandInServer.lastRequest("getDistanceSummary");
        // The pattern forces day 01, so the month tab starts at the first of the current month.
        assertEquals(format("01-MM-yyyy", now) + " 00:00:00", request.get("fromDate"));
        // For the month tab the third vehicle's distance is 42.5 km for each day so far, so on the
        // 10th it reads 425.0 km.
        assertEquals(String.format(Locale.ENGLISH, "DL03EF9012  %.1f km", 42.5 * now.get(Calendar.DAY_OF_MONTH)), rows.get(2));
    }

    @Test
    public void aRecreatedScreenLoadsIntoItsRestoredTabs() throws Exception {
        ActivityController<DistanceSummary> controller = Robolectric.buildActivity(DistanceSummary.class).setup();
        select(controller.get(), 0);
        // After recreation the tab fragments come back from saved state, and selecting one must
        // still load its rows.
        controller.recreate();
        assertEquals(Arrays.asList("DL01AB1234  120.5 km", "DL02CD5678  86.0 km", "DL03EF9012  42.5 km"), select(controller.get(), 1));
    }
}
