/*
 * Drives a checkbox list of groups in which the row with group id 0 acts as a select-all switch. A
 * tap flips that item's checked flag. On the id-0 row the new state then goes to every item; on
 * any other row only its own checkbox is updated. After each change the listener, if set, receives
 * the number of checked groups as text, counted by getSelectedGroups, which skips the id-0 row.
 * getSelectedGroups also builds the comma-separated id string that callers read.
 */
package com.taltator.flitrack.vts.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.taltator.flitrack.vts.models.GroupItem;
import com.taltator.flitrack.vts.widgets.BaseItemAdapter;
import com.taltator.mytrack.vts.R;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;

/**
 *
 * group select adapter
 */
public final class GroupSelectAdapter extends BaseItemAdapter<GroupItem> {
    /**
     * Receives the checked-group count as text. It may stay null, and then changes are not
     * reported.
     */
    private Function1<? super String, Unit> onSelectionChanged;
    /**
     * Rebuilt on each getSelectedGroups call; null when no real group is checked.
     */
    private String selectedIds;

    @Override
    public int getLayoutId() {
        return R.layout.lay_filter_dialog_list_item;
    }

    public final void setOnSelectionChanged(Function1<? super String, Unit> listener) {
        this.onSelectionChanged = listener;
    }

    @Override
    public void bindItem(View itemView, GroupItem item, int position) {

        // group name
        TextView tvValue = itemView.findViewById(R.id.tvValue);
        tvValue.setText(item.getGroupName());

        // check box
        AppCompatCheckBox chkValue = itemView.findViewById(R.id.chkValue);
        chkValue.setChecked(item.isChecked());

        // item click
        itemView.findViewById(R.id.itemContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The flag lives on the model item, so it survives row recycling and is what the
                // next bind reads.
                item.setChecked(!item.isChecked());
                if (item.getGroupId() == 0) {
                    // For the id-0 row, its new state is copied to every item, itself included,
                    // and all rows are redrawn.
                    GroupSelectAdapter.selectAllFromItem(GroupSelectAdapter.this, item.isChecked());
                } else {
                    AppCompatCheckBox chkValue = itemView.findViewById(R.id.chkValue);
                    chkValue.setChecked(item.isChecked());
                    Function1<String, Unit> onSelectionChanged;
                    String count;
                    if ((onSelectionChanged = getOnSelectionChanged()) != null) {
                        // The count is rebuilt from every item on each tap rather than kept as a
                        // running total.
                        count = String.valueOf(getSelectedGroups().getSecond().size());
                        onSelectionChanged.invoke(count);
                    }
                }

            }
        });
    }

    public final Pair<String, ArrayList<GroupItem>> getSelectedGroups() {
        selectedIds = "";
        ArrayList<GroupItem> selectedItemList = new ArrayList<>();
        ArrayList<GroupItem> items = getItems();
        int size = items.size();
        for(int i = 0; i < size; ++i) {

            if(items.get(i).getGroupId() != 0) {

                if(items.get(i).isChecked()) {
                    selectedItemList.add(items.get(i));
                    // Ids join in list order. For example, groups 3 and 7 checked give "3,7" and a
                    // two-item list.
                    selectedIds = selectedIds.length() > 0 ? selectedIds + "," + String.valueOf(items.get(i).getGroupId()) : String.valueOf(items.get(i).getGroupId());
                }
            }
        }

        // check for selected ids is empty
        if(selectedIds.equals("")) {
            // The pair's first value is therefore null, not empty text, when no group other than
            // id 0 is checked.
            selectedIds = null;
        }

        return TuplesKt.to(selectedIds, selectedItemList);
    }

    public final void selectAll(boolean check){

        int size = getItems().size();

        for(int i=0; i < size; i++){
            getItems().get(i).setChecked(check);
        }

        if(check){
            if(onSelectionChanged!=null){
                // Checking reports the checked groups without the id-0 row, and clearing reports "0".
                onSelectionChanged.invoke(String.valueOf(getSelectedGroups().getSecond().size()));
            }
        } else {
            if(onSelectionChanged!=null){
                onSelectionChanged.invoke("0");
            }
        }
        notifyDataSetChanged();
    }

    public static final void selectAllFromItem(GroupSelectAdapter adapter, boolean check){
        adapter.applyChecked(check);
    }

    // select all
    private final void applyChecked(boolean check){

        ArrayList<GroupItem> items = getItems();
        int itemsSize = items.size();
        for (int i = 0; i < itemsSize; i++) {
            items.get(i).setChecked(check);
        }

        if(onSelectionChanged!=null){
            onSelectionChanged.invoke(String.valueOf(getSelectedGroups().getSecond().size()));
        }
        notifyDataSetChanged();
    }

    public final Function1<String, Unit> getOnSelectionChanged(){
        return (Function1<String, Unit>) onSelectionChanged;
    }

}
