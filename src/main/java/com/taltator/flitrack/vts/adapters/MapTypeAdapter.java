/*
 * Shows map types as a single-choice checkbox list. selectedPosition holds the chosen row's index,
 * or -1 for none, and binding checks only that row. A tap on a different row reports it to the
 * click listener, redraws the old row so it unchecks, then records the new index.
 */
package com.taltator.flitrack.vts.adapters;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.taltator.flitrack.vts.models.MapTypeBean;
import com.taltator.flitrack.vts.widgets.BaseItemAdapter;
import com.taltator.mytrack.vts.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 *
 * map type adapter
 */
public final class MapTypeAdapter extends BaseItemAdapter<MapTypeBean.TypesEntity> {
    /**
     * -1 means nothing is chosen, and getSelectedItem then returns null.
     */
    private int selectedPosition = -1;

    @Override
    public int getLayoutId() {
        return R.layout.lay_filter_dialog_list_item;
    }

    /**
     * Only stores the index. Rows already on screen keep their old check state until they are
     * rebound.
     */
    public final void setSelectedPosition(int value) {
        this.selectedPosition = value;
    }

    public final MapTypeBean.TypesEntity getSelectedItem() {
        return this.selectedPosition == -1 ? null : getItems().get(this.selectedPosition);
    }

    @Override
    public void bindItem(View itemView, MapTypeBean.TypesEntity item, int position) {

        // type name
        TextView tvValue = itemView.findViewById(R.id.tvValue);
        tvValue.setText(item.getTypeName());

        if(this.selectedPosition == -1) {
            AppCompatCheckBox chkValue = itemView.findViewById(R.id.chkValue);
            chkValue.setChecked(false);
        } else {
            CheckBox chkValue = itemView.findViewById(R.id.chkValue);
            chkValue.setChecked(this.selectedPosition == position);
        }

        itemView.findViewById(R.id.itemContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                CheckBox chkValue = itemView.findViewById(R.id.chkValue);
                chkValue.setChecked(true);

                // Tapping the row that is already chosen does nothing beyond checking its box
                // again.
                if(readSelectedPosition(MapTypeAdapter.this) != position) {
                    Function2<Integer, MapTypeBean.TypesEntity, Unit> listener;
                    if((listener = getOnItemClick()) != null) {
                        // The listener runs before the index changes, so getSelectedItem inside it
                        // still returns the old choice.
                        listener.invoke(position, item);
                    }

                    // For example, with row 2 chosen and row 5 tapped, row 2 is rebound unchecked
                    // and selectedPosition becomes 5.
                    notifyItemChanged(readSelectedPosition(MapTypeAdapter.this));
                    writeSelectedPosition(MapTypeAdapter.this, position);
                }
            }
        });
    }

    public static final int readSelectedPosition(MapTypeAdapter adapter) {
        return adapter.selectedPosition;
    }

    public static final void writeSelectedPosition(MapTypeAdapter adapter, int position) {
        adapter.selectedPosition = position;
    }
}
