/*
 * Checks PortSettingAdapter: checked ports come first, the selection is a comma list in row order
 * after moves and checkbox clicks, a touched row's holder goes to the drag callback, and rebinding
 * a holder keeps the selection.
 */
package com.taltator.flitrack.vts.adapters;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltator.flitrack.vts.extra.AppConstants;
import com.taltator.mytrack.vts.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.taltator.flitrack.vts.adapters.ListHost.row;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PortSettingAdapterTest {
    private final List<RecyclerView.ViewHolder> drags = new ArrayList<>();
    private final PortSettingAdapter adapter = new PortSettingAdapter(ListHost.activity(), drags::add);

    @After
    public void tearDown() {
        // modelNames is static, so it is reset here to keep one test's value out of the next.
        AppConstants.modelNames = "";
    }

    @Test
    public void checkedPortsComeFirstAndFollowTheRowOrder() {
        AppConstants.modelNames = "AIS-1449,GT06";
        adapter.setSelectedPorts("GPS,AC");
        RecyclerView list = ListHost.show(adapter);
        // With these model names seven ports are listed, and GPS, being checked, is in row 0.
        assertEquals(7, adapter.getItemCount());
        assertEquals("GPS", ((TextView) row(list, 0).findViewById(R.id.tv_port_name)).getText().toString());
        assertEquals("GPS,AC", adapter.getSelectedPorts());

        // Swapping rows 0 and 1 puts AC first; checking the last row, FUEL, adds it after the
        // others, giving AC,GPS,FUEL.
        adapter.onItemMove(0, 1);
        ((CheckBox) row(list, 6).findViewById(R.id.checkbox)).performClick();
        assertEquals("AC,GPS,FUEL", adapter.getSelectedPorts());

        // A down touch at (5, 5) on row 2 must start a drag for that row's holder.
        row(list, 2).dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(2, drags.get(0).getAdapterPosition());
    }

    @Test
    public void aRowBoundAgainLeavesThePreviousPortAsItWas() {
        adapter.setSelectedPorts("GPS");
        FrameLayout parent = new FrameLayout(ListHost.activity());
        PortSettingAdapter.ItemViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        // Binding the same holder to row 0 and then to row 1 must not change the earlier port's
        // checked state, so the selection stays GPS.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        assertEquals("GPS", adapter.getSelectedPorts());
        adapter.setSelectedPorts("");
        assertEquals("", adapter.getSelectedPorts());
    }
}
