/*
 * Checks under Robolectric that BaseRecyclerView switches between itself and its empty view by the
 * adapter's row count. The empty view shows when there are no rows and the list shows when there
 * are some. This holds when rows are set after the adapter is attached, when they are cleared, and
 * when an adapter that already has rows is attached. It also holds when the empty view is named by
 * the emptyView attribute and can only be found once the list sits in the activity's layout.
 */
package com.taltator.flitrack.vts.widgets;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taltator.flitrack.vts.models.DefaultItem;
import com.taltator.mytrack.vts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BaseRecyclerViewTest {
    @Test
    public void theEmptyViewShowsWhileTheAdapterHasNoRows() {
        BaseRecyclerView list = new BaseRecyclerView(DialogHost.activity(), null);
        FrameLayout empty = new FrameLayout(list.getContext());
        list.setEmptyView(empty);
        // A new FrameLayout is already VISIBLE, so this only checks that setEmptyView with no
        // adapter does not hide it.
        assertEquals(View.VISIBLE, empty.getVisibility());

        SingleSelectionAdapter adapter = new SingleSelectionAdapter();
        list.setAdapter(adapter);
        adapter.setItemsWithSelection(new Gson().fromJson("[{DOCUMENTTYPEID:1,DOCUMENTTYPE:'Passport'}]",
                new TypeToken<ArrayList<DefaultItem>>() { }.getType()), 1);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        // Clearing the rows must flip both views back, which shows that changes to the adapter's
        // data drive the switch, not only setAdapter.
        adapter.setItems(new ArrayList<>());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // an adapter that comes with rows hides the empty view at once
        SingleSelectionAdapter filled = new SingleSelectionAdapter();
        filled.setItemsWithSelection(new Gson().fromJson("[{DOCUMENTTYPEID:1,DOCUMENTTYPE:'Passport'}]",
                new TypeToken<ArrayList<DefaultItem>>() { }.getType()), 1);
        list.setAdapter(filled);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void anEmptyViewNamedInTheLayoutShowsOnceTheListIsAttached() {
        AppCompatActivity activity = DialogHost.activity();
        BaseRecyclerView list = new BaseRecyclerView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.emptyView, "@android:id/empty").build());
        // The adapter is set before the list has a parent, so the view named @android:id/empty
        // cannot be found yet.
        list.setAdapter(new SingleSelectionAdapter());
        FrameLayout parent = new FrameLayout(activity);
        FrameLayout empty = new FrameLayout(activity);
        empty.setId(android.R.id.empty);
        // Starting GONE means the assertions below prove that attaching the list made the empty
        // view visible.
        empty.setVisibility(View.GONE);
        parent.addView(list);
        parent.addView(empty);
        activity.setContentView(parent);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }
}
