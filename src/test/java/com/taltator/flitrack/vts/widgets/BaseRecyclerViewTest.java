package com.taltator.flitrack.vts.widgets;

import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taltator.flitrack.vts.models.DefaultItem;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        assertEquals(View.VISIBLE, empty.getVisibility());

        SingleSelectionAdapter adapter = new SingleSelectionAdapter();
        list.setAdapter(adapter);
        adapter.setItemsWithSelection(new Gson().fromJson("[{DOCUMENTTYPEID:1,DOCUMENTTYPE:'Passport'}]",
                new TypeToken<ArrayList<DefaultItem>>() { }.getType()), 1);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        adapter.setItems(new ArrayList<>());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }
}
