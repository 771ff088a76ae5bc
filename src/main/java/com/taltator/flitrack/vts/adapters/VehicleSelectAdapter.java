/*
 * Lists vehicles in one of two modes fixed at construction. In selectable mode it is a checkbox
 * list where the vehicle with id 0 acts as select-all. Each change reports the count of checked
 * real vehicles, as text, through onSelectionChanged, and getSelectedVehicles turns the checked
 * items into a comma-separated id string and a list. Otherwise the checkbox is hidden and a tap
 * hands the item to onVehicleClick. Both listeners are optional and are read at tap time, so
 * setting them after binding still takes effect.
 */
package com.taltator.flitrack.vts.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.taltator.flitrack.vts.models.VehicleItem;
import com.taltator.flitrack.vts.widgets.BaseItemAdapter;
import com.taltator.mytrack.vts.R;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;

/**
 *
 * vehicle select adapter
 */
public final class VehicleSelectAdapter extends BaseItemAdapter<VehicleItem> {
    /**
     * Final, so every row of one adapter is bound in the same mode.
     */
    private final boolean selectable;
    private Function1<? super String, Unit> onSelectionChanged;
    /**
     * Overwritten by each getSelectedVehicles call; null when no real vehicle is checked.
     */
    private String selectedIds;
    private Function1<? super VehicleItem, Unit> onVehicleClick;

    public VehicleSelectAdapter(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * When bit 0 of mask is set, the passed flag is ignored and the adapter is selectable. For
     * example, mask 1 with false still gives true, while mask 0 keeps the flag.
     */
    public VehicleSelectAdapter(boolean selectable, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? true : selectable);
    }

    @Override
    public int getLayoutId() {
        return R.layout.lay_filter_dialog_list_item;
    }

    public final void setOnSelectionChanged(Function1<? super String, Unit> listener) {
        this.onSelectionChanged = listener;
    }

    public final void setOnVehicleClick(Function1<? super VehicleItem, Unit> listener) {
        this.onVehicleClick = listener;
    }

    @Override
    public void bindItem(View itemView, VehicleItem item, int position) {

        // vehicle name
        TextView tvValue = itemView.findViewById(R.id.tvValue);
        tvValue.setText(item.getVehicleName());
        if(this.selectable) {
            int chkValueId = R.id.chkValue;
            AppCompatCheckBox chkValue = itemView.findViewById(chkValueId);
            chkValue.setChecked(item.isChecked());

            itemView.findViewById(R.id.itemContainer).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View clickedView) {

                    // The toggle is stored on the item, so the state survives row recycling.
                    item.setChecked(!item.isChecked());
                    if(item.getVehicelId() == 0) {
                        // For the id-0 row, its new state is applied to all items, itself
                        // included, and every row is redrawn.
                        VehicleSelectAdapter.selectAllFromItem(VehicleSelectAdapter.this, item.isChecked());
                    } else {
                        AppCompatCheckBox chkValue = itemView.findViewById(R.id.chkValue);
                        chkValue.setChecked(item.isChecked());
                        Function1<String, Unit> onSelectionChange;
                        String count;
                        if((onSelectionChange = VehicleSelectAdapter.this.getOnSelectionChanged()) != null) {
                            // The count is recomputed across all items on each tap and leaves out
                            // the id-0 row.
                            count = String.valueOf(VehicleSelectAdapter.this.getSelectedVehicles().getSecond().size());
                            onSelectionChange.invoke(count);
                        }
                    }

                }
            });
        } else {
            AppCompatCheckBox chkValue = itemView.findViewById(R.id.chkValue);
            // Gone, so the checkbox takes no space in this mode.
            chkValue.setVisibility(View.GONE);
            itemView.findViewById(R.id.itemContainer).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View clickedView) {
                    Function1<VehicleItem, Unit> listener;
                    if((listener = VehicleSelectAdapter.this.getOnVehicleClick()) != null) {
                        // In this mode no checked state changes; the tap only forwards the bound
                        // item.
                        listener.invoke(item);
                    }
                }
            });
        }
    }

    /**
     * Sets every item, the id-0 row included, then redraws all rows so the checkboxes match.
     */
    public final void selectAll(boolean check) {
        int size = getItems().size();

        for(int i = 0; i < size; ++i) {
            getItems().get(i).setChecked(check);
        }

        Function1<? super String, Unit> listener;
        String count;
        if(check) {
            listener = onSelectionChanged;
            if (listener != null) {
                // Checking reports the checked vehicles without the id-0 row, and clearing reports "0".
                count = String.valueOf(getSelectedVehicles().getSecond().size());

                listener.invoke(count);
            }
        } else {
                listener = onSelectionChanged;
                if(listener != null) {
                    count = "0";
                    listener.invoke(count);
                }
        }

        notifyDataSetChanged();
    }

    public final Pair<String, ArrayList<VehicleItem>> getSelectedVehicles() {
        selectedIds = "";
        ArrayList<VehicleItem> selectedItemList = new ArrayList<>();
        ArrayList<VehicleItem> items = getItems();

        int size = items.size();
        for(int i = 0; i < size; ++i) {

            if(items.get(i).getVehicelId() != 0) {

                if(items.get(i).isChecked()) {
                    selectedItemList.add(items.get(i));
                    // Ids join in list order. For example, vehicles 12 and 40 checked give "12,40"
                    // with a two-item list, while an unchecked or id-0 item adds nothing.
                    selectedIds = selectedIds.length() > 0 ? selectedIds + "," + String.valueOf(items.get(i).getVehicelId()) : String.valueOf(items.get(i).getVehicelId());
                }
            }
        }

        if(selectedIds.equals("")) {
            // The pair's first value is therefore null, not empty text, when nothing is selected.
            selectedIds = null;
        }

        return TuplesKt.to(selectedIds, selectedItemList);
    }

    public static final void selectAllFromItem(VehicleSelectAdapter adapter, boolean check){
        adapter.applySelectAll(check);
    }

    /**
     * Unlike selectAll, it reports the computed count whenever a listener is set, which is 0 after
     * clearing.
     */
    private final void applySelectAll(boolean check){
        ArrayList<VehicleItem> items = getItems();
        int itemsSize = items.size();
        for (int i = 0; i < itemsSize; i++) {
            items.get(i).setChecked(check);
        }

        if(onSelectionChanged!=null){
            onSelectionChanged.invoke(String.valueOf(getSelectedVehicles().getSecond().size()));
        }
        notifyDataSetChanged();
    }

    public final Function1<String, Unit> getOnSelectionChanged(){
        return (Function1<String, Unit>) onSelectionChanged;
    }

    public final Function1<VehicleItem, Unit> getOnVehicleClick(){
        return (Function1<VehicleItem, Unit>) onVehicleClick;
    }

}
