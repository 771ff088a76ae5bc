/*
 * Checks that PlaybackSpeedDialog labels its rows with the unit it was given. A tapped row is
 * reported to the listener with the current tab's direction and closes the dialog. Closing by the
 * close icon or by back also reports the current pick.
 */
package com.taltator.flitrack.vts.widgets;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.taltator.mytrack.vts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.taltator.flitrack.vts.widgets.DialogHost.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class PlaybackSpeedDialogTest {
    @Test
    public void thePickedSpeedIsReportedWithTheChosenTab() {
        PlaybackSpeedDialog dialog = new PlaybackSpeedDialog(DialogHost.activity(), R.style.FullScreenDialogUpDownAnimation, "km/h");
        List<String> reports = new ArrayList<>();
        dialog.setListener((greaterOrEqual, speed) -> reports.add((greaterOrEqual ? ">=" : "<=") + speed));
        dialog.show();
        RecyclerView list = dialog.findViewById(R.id.rvSpeed);
        TabLayout tabs = dialog.findViewById(R.id.tabLayoutSpeed);
        assertEquals("Speed >=", tabs.getTabAt(0).getText().toString());
        assertEquals("40km/h", ((TextView) row(list, 2).findViewById(R.id.tvSpeedTitle)).getText().toString());

        // With tab 1 picked, the tap on row 2 reports "<=40" and closes the dialog.
        tabs.getTabAt(1).select();
        row(list, 2).performClick();
        assertEquals("[<=40]", reports.toString());
        assertFalse(dialog.isShowing());

        // closing reports the current pick; selectTab(0) is the "<=" tab, any other value ">="
        dialog.setSelectedSpeed(1);
        dialog.selectTab(0);
        dialog.show();
        dialog.findViewById(R.id.imgClose).performClick();
        dialog.selectTab(1);
        dialog.show();
        dialog.onBackPressed();
        // setSelectedSpeed(1) picks the 20 row: the close icon reports it as "<=20" after
        // selectTab(0), and back reports ">=20" after selectTab(1).
        assertEquals("[<=40, <=20, >=20]", reports.toString());
        assertFalse(dialog.isShowing());
    }
}
