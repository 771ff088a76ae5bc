/*
 * Binds DefaultItem rows that each show a name and a radio button, and tracks one selected id
 * together with its name. setItemsWithSelection or updateSelection set the id and redraw the list.
 * bindItem then checks the row whose id matches and records that row's name, so selectedName is
 * only filled once the matching row has been bound. Clicking a row replaces both fields, redraws
 * every row and passes the new id to the optional listener.
 */
package com.taltator.flitrack.vts.widgets;

import android.view.View;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.taltator.flitrack.vts.models.DefaultItem;
import com.taltator.mytrack.vts.R;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SingleSelectionAdapter extends BaseItemAdapter<DefaultItem> {

    public interface OnItemClickListener{
        void onItemClick(int id);
    }

    private OnItemClickListener onItemClickListener;

    /**
     * Starts at 0, so until a selection is set, a row whose id is 0 shows as checked.
     */
    private int selectedId;

    /**
     * updateSelection does not reset this, so it keeps the last bound or clicked name until a
     * matching row is bound.
     */
    private String selectedName="";

    @Override
    public int getLayoutId() {
        return R.layout.lay_single_selection_dialog_item;
    }

    public final void setItemsWithSelection(ArrayList<DefaultItem> newItems,int selectedId){
        setItems(newItems);
        this.selectedId=selectedId;
        notifyDataSetChanged();
    }



    public final int getSelectedId() {
        return selectedId;
    }

    public final String getSelectedName() {
        return selectedName;
    }

    @Override
    public void bindItem(View itemView, final DefaultItem item, int position) {
        AppCompatTextView tvName=itemView.findViewById(R.id.tvName);
        tvName.setText(item.getName());

        // Both branches set the radio state explicitly, so a row view bound earlier for another
        // item does not keep its old check.
        if(selectedId==item.getId()){
            AppCompatRadioButton radioButton=itemView.findViewById(R.id.radioButton);
            radioButton.setChecked(true);
            selectedName=item.getName();
        }else{
            AppCompatRadioButton radioButton=itemView.findViewById(R.id.radioButton);
            radioButton.setChecked(false);
        }

        WidgetUtils.setSingleClickListener(itemView,new Function1<View, Unit>() {
            @Override
            public Unit invoke(View it) {
                selectedId=item.getId();
                selectedName=item.getName();
                // Redrawing every row moves the check off the previously selected row.
                notifyDataSetChanged();
                if(onItemClickListener!=null){
                    onItemClickListener.onItemClick(getSelectedId());
                }
                return Unit.INSTANCE;
            }
        });
    }

    public final void setOnItemClickListener(OnItemClickListener onItemClickListener){
        this.onItemClickListener=onItemClickListener;
    }

    /**
     * Unlike setItemsWithSelection, this keeps the current items and only moves the check.
     */
    public  final void updateSelection(int selectedId){
        this.selectedId=selectedId;
        notifyDataSetChanged();
    }
}
