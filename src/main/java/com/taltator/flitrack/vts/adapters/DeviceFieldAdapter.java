/*
 * Shows a list of label-value rows. Each item's id is looked up as a string resource for the
 * label, and its name fills the value. setItems swaps in a new list and redraws every row.
 */
package com.taltator.flitrack.vts.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltator.flitrack.vts.models.AddDeviceSpinnerItem;
import com.taltator.mytrack.vts.R;

import java.util.ArrayList;

/**
 *
 * device field adapter: a row of each field name and its value
 */
public final class DeviceFieldAdapter extends RecyclerView.Adapter<DeviceFieldAdapter.AddDeviceViewHolder> {

    /**
     * Starts empty, so getItemCount is 0 until setItems runs. setItems replaces this reference and
     * does not copy the list.
     */
    private ArrayList<AddDeviceSpinnerItem> items = new ArrayList();

    @Override
    public int getItemCount() {
        return items.size();
    }

    public final void setItems(ArrayList<AddDeviceSpinnerItem> fieldItems) {
        items = fieldItems;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(DeviceFieldAdapter.AddDeviceViewHolder holder, int position) {
        holder.bindViews();
    }

    @Override
    public DeviceFieldAdapter.AddDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_edit_gps_device_item, parent, false);
        return new AddDeviceViewHolder(view);
    }

    public final class AddDeviceViewHolder extends RecyclerView.ViewHolder {

        public AddDeviceViewHolder(View itemView) {
            super(itemView);
        }

        public final void bindViews() {
            TextView textView = itemView.findViewById(R.id.tvFieldName);

            // getId must be a string resource id because it goes to getString. The item is found
            // by getAdapterPosition, not by the position passed to onBindViewHolder.
            textView.setText(itemView.getContext().getString(items.get(this.getAdapterPosition()).getId()));

            textView = itemView.findViewById(R.id.tvFieldValue);
            textView.setText(items.get(this.getAdapterPosition()).getName());
        }
    }
}
