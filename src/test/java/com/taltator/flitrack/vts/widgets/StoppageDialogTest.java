/*
 * Checks StoppageDialog with 2 preselected: the toolbar title, the row labels and the selected
 * row's check icon. It also checks what the listener receives for each way of closing the dialog.
 */
package com.taltator.flitrack.vts.widgets;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.taltator.mytrack.vts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.taltator.flitrack.vts.widgets.DialogHost.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoppageDialogTest {
    @Test
    public void aTapReportsItsRowBackReportsTheValueAndTheArrowReportsNothing() {
        StoppageDialog dialog = new StoppageDialog(DialogHost.activity(), R.style.FullScreenDialogUpDownAnimation, 2);
        List<Integer> reports = new ArrayList<>();
        dialog.setListener(reports::add);
        dialog.selectStoppage(2);
        dialog.show();
        RecyclerView list = dialog.findViewById(R.id.rvStoppage);
        Toolbar toolbar = dialog.findViewById(R.id.toolbar);
        assertEquals("Stoppage >=", toolbar.getTitle().toString());
        assertEquals(" >= 15 min", ((TextView) row(list, 2).findViewById(R.id.tvStoppageTitle)).getText().toString());
        assertTrue(row(list, 2).findViewById(R.id.ivSelectedStoppage).isEnabled());
        // The selected row's check icon is marked by its enabled state, which is what these two
        // assertions compare.
        assertFalse(row(list, 0).findViewById(R.id.ivSelectedStoppage).isEnabled());

        row(list, 3).performClick();
        assertFalse(dialog.isShowing());
        dialog.show();
        dialog.onBackPressed();
        dialog.show();
        DialogHost.tapNavigation(toolbar);
        assertFalse(dialog.isShowing());
        // The tap on row 3 reports 3 and closes; back then reports the value, now 3, again; the
        // navigation arrow adds nothing, leaving two entries.
        assertEquals("[3, 3]", reports.toString());
    }
}
