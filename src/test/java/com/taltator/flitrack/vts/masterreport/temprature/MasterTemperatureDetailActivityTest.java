/*
 * Opens MasterTemperatureDetailActivity for a range from midnight two days ago up to now. It
 * checks that the screen lists one row per day, opens the day summary with that day's bounds, and
 * shows the no-data view for an object with no readings. Each test switches the default time zone
 * to Asia/Kolkata and restores it afterwards, because the dates the screen sends depend on it.
 */
package com.taltator.flitrack.vts.masterreport.temprature;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.Gson;
import com.taltator.flitrack.vts.StandInServer;
import com.taltator.flitrack.vts.extra.AppConstants;
import com.taltator.flitrack.vts.extra.AppHelper;
import com.taltator.flitrack.vts.models.TemperatureDetailItem;
import com.taltator.flitrack.vts.models.TemperatureSummaryItem;
import com.taltator.mytrack.vts.R;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MasterTemperatureDetailActivityTest {

    /**
     * Holds the JVM's default zone so tearDown can restore it and later tests in the same run
     * aren't shifted.
     */
    private TimeZone deviceZone;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        StandInServer.logIn("demo", "demo123");
        // The screen sends its dates in the device's zone: here it is the user's.
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    private static MasterTemperatureDetailActivity open(String objectId) {
        // Parsed from JSON, setting only objectId, portId and objectName.
        TemperatureSummaryItem item = new Gson().fromJson(
                "{\"objectId\":\"" + objectId + "\",\"portId\":1,\"objectName\":\"DL01AB1234\"}", TemperatureSummaryItem.class);
        Calendar from = AppHelper.getTimeZoneCalendar(ApplicationProvider.getApplicationContext());
        // The clone keeps "to" at now while "from" is moved back.
        Calendar to = (Calendar) from.clone();
        // For example, at 14:30 on day D, from becomes D-2 at 00:00 and to stays D 14:30, which
        // spans three calendar days and so three rows.
        from.add(Calendar.DATE, -2);
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), MasterTemperatureDetailActivity.class)
                .putExtra(AppConstants.TEMPERATURE_SUMMARY_ITEM, item)
                .putExtra(AppConstants.FROM_DATE, from)
                .putExtra(AppConstants.TO_DATE, to);
        return Robolectric.buildActivity(MasterTemperatureDetailActivity.class, intent).setup().get();
    }

    @Test
    public void listsTheDaysOfTheRangeAndOpensTheTappedDay() throws Exception {
        MasterTemperatureDetailActivity screen = open("1");
        RecyclerView rows = screen.findViewById(R.id.rvTemperatureDetail);
        StandInServer.idleUntil(() -> rows.getChildCount() == 3);
        // The second row shows its two temperatures joined by " / ", here "3.0 / 6.5".
        assertEquals("3.0 / 6.5", ((TextView) rows.getChildAt(1).findViewById(R.id.tvTemperature)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.tvNoData).getVisibility());

        rows.getChildAt(1).performClick();
        Intent day = shadowOf(screen).getNextStartedActivity();
        assertEquals(MasterTemperatureDetailSummaryActivity.class.getName(), day.getComponent().getClassName());
        TemperatureDetailItem item = (TemperatureDetailItem) day.getSerializableExtra(AppConstants.TEMPERATURE_DETAIL_ITEM);
        Calendar from = (Calendar) day.getSerializableExtra(AppConstants.FROM_DATE);
        Calendar to = (Calendar) day.getSerializableExtra(AppConstants.TO_DATE);
        // The summary's from date must fall on the same calendar day as the tapped row's millis.
        assertTrue(DateUtils.isSameDay(from.getTime(), new java.util.Date(item.getMillis())));
        // 86399999 ms is one day less one millisecond: from is the day's first instant and to its
        // last (00:00:00.000 to 23:59:59.999).
        assertEquals(86399999, to.getTimeInMillis() - from.getTimeInMillis());
        assertEquals(1, day.getIntExtra(AppConstants.PORT_ID, 0));
        assertEquals("1", day.getStringExtra(AppConstants.OBJECT_ID));
        assertEquals("DL01AB1234", day.getStringExtra("objectName"));

        // Object "9" has no readings on the server, so the wait for tvNoData to become visible is
        // itself the check.
        MasterTemperatureDetailActivity empty = open("9");
        StandInServer.idleUntil(() -> empty.findViewById(R.id.tvNoData).getVisibility() == View.VISIBLE);
    }
}
