/*
 * Tests the DigitalPortSummary fragment inside MainActivity. setUp logs in, adds screen right
 * "1285", opens the screen from the drawer and waits for its two rows. The first test covers the
 * opening "Open" fetch, text search, the calendar menu's range dialog sending a "Filter" fetch,
 * and a tapped port opening DigitalPortDetailActivity. The other two check the offline toast with
 * the loader dismissed, and Apply's checks on a reversed or over-long range. The pick and ports
 * helpers read the fragment's fields directly.
 */
package com.taltator.flitrack.vts.reports.digitalport;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.taltator.flitrack.vts.StandInServer;
import com.taltator.flitrack.vts.adapters.DrawerAdapter;
import com.taltator.flitrack.vts.extra.AppConstants;
import com.taltator.flitrack.vts.extra.AppPreferences;
import com.taltator.flitrack.vts.main.MainActivity;
import com.taltator.flitrack.vts.slideDatePicker.SlideDatePicker;
import com.taltator.flitrack.vts.widgets.LoadingDialog;
import com.taltator.mytrack.vts.R;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DigitalPortSummaryTest {
    private MainActivity main;
    private DigitalPortSummary screen;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // The intent logIn returns is the one MainActivity is launched with.
        Intent intent = StandInServer.logIn("demo", "demo123");
        AppPreferences preferences = AppPreferences.getInstance(ApplicationProvider.getApplicationContext());
        ArrayList<String> modules = new ArrayList<>(preferences.getScreenRights());
        modules.add("1285");
        // The rights are stored before MainActivity is built, so the drawer it builds reads the
        // updated list.
        preferences.setScreenRights(modules);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling lets the drawer fill before its adapter is scanned.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DrawerAdapter drawer = (DrawerAdapter) ((RecyclerView) main.findViewById(R.id.rv_drawer)).getAdapter();
        // The loop matches on the item's label rather than a fixed index, because the drawer's
        // contents follow the rights.
        for (int i = 0; i < drawer.getItemCount(); i++) {
            if (drawer.getItem(i).equals(AppConstants.screenDigitalPort)) {
                main.onDrawerItemClick(i);
            }
        }
        // The fragment is committed asynchronously, so the wait lasts until it can be found by its
        // tag.
        StandInServer.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(AppConstants.screenDigitalPort) != null);
        screen = (DigitalPortSummary) main.getSupportFragmentManager().findFragmentByTag(AppConstants.screenDigitalPort);
        StandInServer.idleUntil(() -> screen.rvDigitalPort.getChildCount() == 2);
    }

    /** Picks a date and time in the dialog that the button opens. */
    private void pick(View button, Calendar calendar) {
        // The button opens SlideDatePicker as a dialog fragment. Idling first is needed so the
        // fragment is committed before findFragmentByTag looks it up.
        button.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(SlideDatePicker.TAG)).getDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) dialog.findViewById(R.id.timePicker)).setHour(calendar.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) dialog.findViewById(R.id.timePicker)).setMinute(calendar.get(Calendar.MINUTE));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The last idle lets the chosen date reach the fragment before the caller goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Joins the label of each port view in the row, each followed by ';', for example "Ignition
     * (4);AC (2);", so a whole row can be compared as one string.
     */
    private String ports(int row) {
        ViewGroup ports = screen.rvDigitalPort.getChildAt(row).findViewById(R.id.portContainer);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ports.getChildCount(); i++) {
            text.append(((TextView) ports.getChildAt(i)).getText()).append(';');
        }
        return text.toString();
    }

    @Test
    public void listsTodaysPortsSearchesPicksARangeAndOpensAPort() throws Exception {
        assertEquals("Open", StandInServer.lastRequest("getDigitalPortSummary").get("Action"));
        assertEquals("Ignition (4);AC (2);", ports(0));
        assertEquals(View.GONE, screen.tvNoData.getVisibility());

        screen.edSearch.setText("dl02");
        // The lower-case "dl02" matches "DL02CD5678", leaving a single row.
        StandInServer.idleUntil(() -> screen.rvDigitalPort.getChildCount() == 1);
        assertEquals("DL02CD5678", ((TextView) screen.rvDigitalPort.getChildAt(0).findViewById(R.id.tvVehicleNo)).getText().toString());
        screen.edSearch.setText("zz9");
        StandInServer.idleUntil(() -> screen.tvNoData.getVisibility() == View.VISIBLE);
        // The no-match message repeats the query that was typed.
        assertEquals("No match found for zz9", screen.tvNoData.getText().toString());

        shadowOf(main).clickMenuItem(R.id.menu_calendar);
        AlertDialog range = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only the from picker is moved, two days back. The refetch then shows counts of 12 and 6,
        // three times today's 4 and 2.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DATE, -2);
        ((DatePicker) range.findViewById(R.id.pickerFrom)).updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInServer.idleUntil(() -> screen.rvDigitalPort.getChildCount() == 2 && ports(0).equals("Ignition (12);AC (6);"));
        assertEquals("Filter", StandInServer.lastRequest("getDigitalPortSummary").get("Action"));

        ((ViewGroup) screen.rvDigitalPort.getChildAt(0).findViewById(R.id.portContainer)).getChildAt(1).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DigitalPortDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1", detail.getStringExtra("vehicleId"));
        assertEquals("DL01AB1234", detail.getStringExtra("vehicleNo"));
        assertEquals("AC", detail.getStringExtra("name"));
        assertEquals(2, detail.getIntExtra("portNo", 0));
        assertEquals(6, detail.getIntExtra("events", 0));
        // The integer division truncates, so any gap from two days up to just under three gives 2.
        assertEquals(2, (detail.getLongExtra(AppConstants.TO_DATE, 0) - detail.getLongExtra(AppConstants.FROM_DATE, 0)) / 86400000);
    }

    @Test
    public void offlineTheScreenSaysSoAndTakesItsLoaderDown() throws Exception {
        // With no active network info the screen treats the device as offline.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // showScreen opens the screen again, now without a network.
        main.showScreen(AppConstants.screenDigitalPort, null, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        // The newest dialog is expected to be the LoadingDialog, already dismissed after the
        // offline check.
        Dialog loader = ShadowDialog.getLatestDialog();
        assertTrue(loader instanceof LoadingDialog);
        assertFalse(loader.isShowing());
    }

    @Test
    public void applyRefusesAReversedRangeOrOneOverSevenDays() throws Exception {
        Calendar now = Calendar.getInstance();
        Calendar earlier = (Calendar) now.clone();
        // From is set to now and To to an hour earlier, which makes a reversed range.
        earlier.add(Calendar.HOUR_OF_DAY, -1);
        pick(screen.btnFromDate, now);
        pick(screen.btnToDate, earlier);
        // The call count is taken here so the end can prove that neither refused Apply reached the
        // server.
        int calls = StandInServer.calls().size();
        screen.btnApply.performClick();
        assertEquals(main.getString(R.string.to_date_must_be_grater_then_from_date), ShadowToast.getTextOfLatestToast());

        Calendar eightDaysBack = (Calendar) now.clone();
        // Eight days back is one day over the seven-day limit.
        eightDaysBack.add(Calendar.DATE, -8);
        pick(screen.btnFromDate, eightDaysBack);
        pick(screen.btnToDate, now);
        screen.btnApply.performClick();
        assertEquals(main.getString(R.string.date_difference_not_allow_more_then_seven_day), ShadowToast.getTextOfLatestToast());
        assertEquals(calls, StandInServer.calls().size());

        Calendar sevenDaysBack = (Calendar) now.clone();
        // To is still now from the previous pick, so exactly seven days passes the check, showing
        // the limit is inclusive. The counts become 28 and 14, seven times today's.
        sevenDaysBack.add(Calendar.DATE, -7);
        pick(screen.btnFromDate, sevenDaysBack);
        screen.btnApply.performClick();
        StandInServer.idleUntil(() -> "Filter".equals(StandInServer.lastRequest("getDigitalPortSummary").get("Action")));
        StandInServer.idleUntil(() -> screen.rvDigitalPort.getChildCount() == 2 && ports(0).equals("Ignition (28);AC (14);"));
    }
}
