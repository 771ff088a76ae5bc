package com.taltator.flitrack.vts.widgets;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taltator.flitrack.vts.StandInServer;
import com.taltator.flitrack.vts.models.DefaultItem;
import com.taltator.mytrack.vts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import kotlin.Unit;

import static com.taltator.flitrack.vts.widgets.DialogHost.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SingleSelectionDialogTest {
    @Test
    public void aSearchedRowIsPickedAndConfirmedWithItsName() throws Exception {
        SingleSelectionDialog dialog = new SingleSelectionDialog(DialogHost.activity(), R.style.FullScreenDialogUpDownAnimation);
        ArrayList<DefaultItem> types = new Gson().fromJson(
                "[{DOCUMENTTYPEID:1,DOCUMENTTYPE:'Passport'},{DOCUMENTTYPEID:2,DOCUMENTTYPE:'Licence'},"
                        + "{DOCUMENTTYPEID:3,DOCUMENTTYPE:'Permit'}]",
                new TypeToken<ArrayList<DefaultItem>>() { }.getType());
        String[] confirmed = new String[1];
        dialog.setOnConfirm((id, name) -> {
            confirmed[0] = id + " " + name;
            return Unit.INSTANCE;
        });
        dialog.setTitle("Document type");
        dialog.setItems(types, 2);
        dialog.show();
        RecyclerView list = dialog.findViewById(R.id.rvData);
        assertEquals("Document type", ((Toolbar) dialog.findViewById(R.id.toolbar)).getTitle());
        assertTrue(((AppCompatRadioButton) row(list, 1).findViewById(R.id.radioButton)).isChecked());

        // back closes without a pick
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        assertEquals(null, confirmed[0]);

        dialog.show();
        ((SearchView) dialog.findViewById(R.id.searchView)).setQuery("PER", false);
        StandInServer.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        row(list, 0).performClick();
        assertEquals("3 Permit", confirmed[0]);
        assertFalse(dialog.isShowing());
        assertEquals(3, dialog.getAdapter().getSelectedId());
    }
}
