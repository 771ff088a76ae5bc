/*
 * Drives the app's selection adapters through Robolectric lists and checks what each one reports:
 * how many rows are checked, which ids or names are joined, which row is marked and what the click
 * callbacks receive. The reports list collects the callback values of a test in order, so one
 * final assertion checks their sequence across several adapters.
 */
package com.taltator.flitrack.vts.adapters;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.taltator.flitrack.vts.models.AddDeviceSpinnerItem;
import com.taltator.flitrack.vts.models.DefaultItem;
import com.taltator.flitrack.vts.models.GroupItem;
import com.taltator.flitrack.vts.models.MapTypeBean;
import com.taltator.flitrack.vts.models.SpinnerItem;
import com.taltator.flitrack.vts.models.VehicleItem;
import com.taltator.flitrack.vts.widgets.SingleSelectionAdapter;
import com.taltator.mytrack.vts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

import static com.taltator.flitrack.vts.adapters.ListHost.fromJson;
import static com.taltator.flitrack.vts.adapters.ListHost.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SelectionAdaptersTest {
    private final List<String> reports = new ArrayList<>();

    @Test
    public void groupAndVehicleListsCountTheCheckedRowsWithoutTheAllRow() {
        GroupSelectAdapter groups = new GroupSelectAdapter();
        // Row 0 has groupId 0 and acts as the All row: the counts and the joined ids leave it out.
        groups.setItems(fromJson("[{groupId:0,groupName:'All'},{groupId:3,groupName:'North'},{groupId:7,groupName:'South'}]",
                new TypeToken<ArrayList<GroupItem>>() { }.getType()));
        groups.setOnSelectionChanged(count -> { reports.add(count); return Unit.INSTANCE; });
        RecyclerView list = ListHost.show(groups);
        // Checking North reports 1; selectAll then reports 2, the two real groups, and joins their
        // ids 3 and 7.
        row(list, 1).performClick();
        groups.selectAll(true);
        assertEquals("3,7", groups.getSelectedGroups().getFirst());
        // Tapping the All row unchecks every group, so no ids are joined (null, not an empty
        // string) and 0 is reported.
        row(list, 0).performClick();
        assertNull(groups.getSelectedGroups().getFirst());
        assertFalse(((CheckBox) row(list, 2).findViewById(R.id.chkValue)).isChecked());
        assertEquals("[1, 2, 0]", reports.toString());

        VehicleSelectAdapter vehicles = new VehicleSelectAdapter(false);
        // With false the checkbox is hidden, and a row tap goes to the vehicle click callback with
        // the vehicle itself.
        vehicles.setItems(fromJson("[{vehicelId:12,vehicleName:'MH12AB0001'}]", new TypeToken<ArrayList<VehicleItem>>() { }.getType()));
        vehicles.setOnVehicleClick(vehicle -> { reports.add(vehicle.getVehicleName()); return Unit.INSTANCE; });
        list = ListHost.show(vehicles);
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.chkValue).getVisibility());
        row(list, 0).performClick();
        // This list is never shown: selectAll works on the items alone and reports 1, because the
        // All row with id 0 is not counted.
        vehicles = new VehicleSelectAdapter(true);
        vehicles.setItems(fromJson("[{vehicelId:0,vehicleName:'All'},{vehicelId:12,vehicleName:'MH12AB0001'}]",
                new TypeToken<ArrayList<VehicleItem>>() { }.getType()));
        vehicles.setOnSelectionChanged(count -> { reports.add(count); return Unit.INSTANCE; });
        vehicles.selectAll(true);
        assertEquals("12", vehicles.getSelectedVehicles().getFirst());
        assertEquals("[1, 2, 0, MH12AB0001, 1]", reports.toString());
    }

    @Test
    public void theMultiChoiceListJoinsItsCheckedIds() {
        SpinnerMultiSelectAdapter adapter = new SpinnerMultiSelectAdapter(ListHost.activity());
        // Alpha (3) and All (0) start checked and Beta (7) does not.
        adapter.setItems(new ArrayList<>(Arrays.asList(new SpinnerItem("3", "Alpha", true, 0),
                new SpinnerItem("0", "All", true, 0), new SpinnerItem("7", "Beta", false, 0))), "");
        // Checked ids are joined in list order, with 0 included.
        assertEquals("3,0", adapter.joinSelectedIds(false));
        // setCheckedIds replaces the checked set, so only Beta remains.
        adapter.setCheckedIds("7");
        assertEquals("7", adapter.joinSelectedIds(true));
        assertEquals(Arrays.asList("Beta"), adapter.getCheckedTexts());
        // 0 on its own checks every item.
        adapter.setCheckedIds("0");
        assertEquals("3,0,7", adapter.joinSelectedIds(true));
        // Given with another id, 0 does not check all; the result lists only 0 and 7, in list
        // order rather than input order.
        adapter.setCheckedIds("7,0");
        assertEquals(Arrays.asList("0", "7"), adapter.getCheckedIds());
        // setCheckedIdsFromList with 0 among the ids checks all three items.
        adapter.setCheckedIdsFromList("7,0");
        assertEquals(3, adapter.getCheckedIds().size());
    }

    @Test
    public void mapTypesAreReportedWhenTappedNotWhenShown() {
        MapTypeAdapter types = new MapTypeAdapter();
        types.setItems(fromJson("[{typeId:1,typeName:'Road'},{typeId:2,typeName:'Satellite'}]",
                new TypeToken<ArrayList<MapTypeBean.TypesEntity>>() { }.getType()));
        // Marking row 0 and binding the rows fire no callback: the listener only hears taps.
        types.setSelectedPosition(0);
        types.setOnItemClickListener((position, type) -> { reports.add(position + type.getTypeName()); return Unit.INSTANCE; });
        RecyclerView list = ListHost.show(types);
        assertTrue(((CheckBox) row(list, 0).findViewById(R.id.chkValue)).isChecked());
        assertEquals("[]", reports.toString());
        // Tapping row 1 reports position 1 with Satellite, moves the selection there and unchecks
        // row 0.
        row(list, 1).performClick();
        assertEquals("Satellite", types.getSelectedItem().getTypeName());
        assertFalse(((CheckBox) row(list, 0).findViewById(R.id.chkValue)).isChecked());

        MapProviderAdapter providers = new MapProviderAdapter();
        // Row 0 starts marked because its isDefaultMap is true.
        providers.setItems(fromJson("[{mapName:'Google',isDefaultMap:true},{mapName:'OpenStreetMap'}]",
                new TypeToken<ArrayList<MapTypeBean>>() { }.getType()));
        providers.setOnItemClickListener((position, map) -> { reports.add(position + map.getMapName()); return Unit.INSTANCE; });
        list = ListHost.show(providers);
        assertTrue(((RadioButton) row(list, 0).findViewById(R.id.rbName)).isChecked());
        // The provider list reacts to a click on the radio button itself.
        row(list, 1).findViewById(R.id.rbName).performClick();
        assertEquals("[1Satellite, 1OpenStreetMap]", reports.toString());
    }

    @Test
    public void singleChoiceRowsReportThePickedRow() {
        // The callback receives the tapped position; the chosen row is marked by an enabled
        // indicator and the other rows are disabled.
        SpeedAdapter speeds = new SpeedAdapter(ListHost.activity(), new String[]{"10", "20"}, "km/h", position -> reports.add("speed " + position));
        RecyclerView list = ListHost.show(speeds);
        row(list, 1).performClick();
        assertTrue(row(list, 1).findViewById(R.id.ivSelectedSpeed).isEnabled());
        assertFalse(row(list, 0).findViewById(R.id.ivSelectedSpeed).isEnabled());

        StoppageAdapter stoppages = new StoppageAdapter(ListHost.activity(), new String[]{"5", "10"}, position -> reports.add("stoppage " + position));
        list = ListHost.show(stoppages);
        // Before any tap, the first stoppage row is already selected.
        assertTrue(row(list, 0).findViewById(R.id.ivSelectedStoppage).isEnabled());
        row(list, 1).performClick();

        SingleSelectionAdapter documents = new SingleSelectionAdapter();
        // The last argument is matched against DOCUMENTTYPEID, not against position: id 2 is
        // Licence, so row 1 starts checked.
        documents.setItemsWithSelection(fromJson("[{DOCUMENTTYPEID:1,DOCUMENTTYPE:'Passport'},{DOCUMENTTYPEID:2,DOCUMENTTYPE:'Licence'}]",
                new TypeToken<ArrayList<DefaultItem>>() { }.getType()), 2);
        // The listener gets the picked item's id, so tapping Passport at row 0 reports document 1.
        documents.setOnItemClickListener(id -> reports.add("document " + id));
        list = ListHost.show(documents);
        assertTrue(((RadioButton) row(list, 1).findViewById(R.id.radioButton)).isChecked());
        row(list, 0).performClick();
        assertEquals("Passport", documents.getSelectedName());
        assertTrue(((RadioButton) row(list, 0).findViewById(R.id.radioButton)).isChecked());
        assertEquals("[speed 1, stoppage 1, document 1]", reports.toString());
    }

    @Test
    public void aDeviceFieldRowShowsTheFieldsLabelAndItsValue() {
        DeviceFieldAdapter fields = new DeviceFieldAdapter();
        // The label is a string resource shown as its text, and the value is shown as given.
        fields.setItems(new ArrayList<>(Arrays.asList(new AddDeviceSpinnerItem(R.string.document, "Insurance"))));
        View row = row(ListHost.show(fields), 0);
        assertEquals("Document", ((TextView) row.findViewById(R.id.tvFieldName)).getText().toString());
        assertEquals("Insurance", ((TextView) row.findViewById(R.id.tvFieldValue)).getText().toString());
    }
}
