/*
 * Drives a MultiSelectDialog with four rows, the first an All row, and Alpha (id 3) checked at the
 * start. The apply menu item reports comma-joined ids and names through the callback and closes
 * the dialog. Back and the toolbar's navigation close it without applying, and back returns the
 * checks to the last applied choice.
 */
package com.taltator.flitrack.vts.widgets;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.taltator.flitrack.vts.StandInServer;
import com.taltator.flitrack.vts.models.SpinnerItem;
import com.taltator.mytrack.vts.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static com.taltator.flitrack.vts.widgets.DialogHost.row;
import static com.taltator.flitrack.vts.widgets.DialogHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class MultiSelectDialogTest {
    private MultiSelectDialog dialog;
    private RecyclerView list;
    /**
     * Slot 0 holds the comma-joined ids and slot 1 the names, both from the latest apply.
     */
    private final String[] applied = new String[2];

    @Before
    public void setUp() {
        dialog = new MultiSelectDialog(DialogHost.activity(), R.style.FullScreenDialogUpDownAnimation, false);
        dialog.setSelectionCallback((ids, summary) -> {
            applied[0] = ids;
            applied[1] = summary;
        });
        dialog.setItems(new ArrayList<>(Arrays.asList(new SpinnerItem("0", "All", false, 0),
                new SpinnerItem("3", "Alpha", false, 0), new SpinnerItem("7", "Beta", false, -1),
                new SpinnerItem("9", "Gamma", false, R.drawable.ic_check))), "3");
        dialog.setCheckedId("3");
        dialog.show();
        list = dialog.findViewById(R.id.rvData);
    }

    /**
     * Fires the toolbar's apply item directly, as a tap on it would.
     */
    private void apply() {
        ((Toolbar) dialog.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_apply, 0);
    }

    @Test
    public void aSearchedRowIsCheckedAndApplyGivesTheIdsAndTheirNames() throws Exception {
        ((SearchView) dialog.findViewById(R.id.searchView)).setQuery("be", false);
        // Only Beta contains "be", so the filtered list shrinks to one row; this waits until the
        // filter has finished.
        StandInServer.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        row(list, 0).performClick();
        apply();
        // Alpha stays checked from setup and the tap adds Beta, so ids 3,7 and names Alpha,Beta
        // are reported.
        assertEquals("3,7", applied[0]);
        assertEquals("Alpha,Beta", applied[1]);
        assertFalse(dialog.isShowing());
        // closing cleared the search: the whole list is back
        settle();
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void theAllRowChecksEveryRowAndBackGoesBackToTheAppliedChoice() {
        row(list, 0).performClick();
        // Checking All checks all four rows, All included, yet applying reports only the All row:
        // id 0, name All.
        assertEquals(4, dialog.getAdapter().getCheckedIds().size());
        apply();
        assertEquals("0", applied[0]);
        assertEquals("All", applied[1]);

        dialog.show();
        row(list, 1).performClick();
        // the all row follows the others: Alpha is off, so All is off too
        assertEquals(Arrays.asList("7", "9"), dialog.getAdapter().getCheckedIds());
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        // Back dropped the unchecking of Alpha, so the four rows from the last apply are checked
        // again.
        assertEquals(4, dialog.getAdapter().getCheckedIds().size());

        dialog.setCheckedId("3,7,9");
        // The summary names the first checked row and counts the rest: Alpha plus Beta and Gamma
        // gives "Alpha  +2", with two spaces.
        assertEquals("Alpha  +2", dialog.getSelectedSummary());
        dialog.show();
        DialogHost.tapNavigation(dialog.findViewById(R.id.toolbar));
        assertFalse(dialog.isShowing());
    }
}
