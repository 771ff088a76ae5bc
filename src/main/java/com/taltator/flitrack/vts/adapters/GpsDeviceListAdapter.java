/*
 * Supplies the row layout for device items and fills each row's two text views with the vehicle
 * number and the device model.
 */
package com.taltator.flitrack.vts.adapters;

import android.view.View;
import android.widget.TextView;

import com.taltator.flitrack.vts.models.GpsDeviceItem;
import com.taltator.flitrack.vts.widgets.BaseItemAdapter;
import com.taltator.mytrack.vts.R;

/**
 *
 * gps device list adapter
 */
public final class GpsDeviceListAdapter extends BaseItemAdapter<GpsDeviceItem> {

    @Override
    public int getLayoutId() {
        return R.layout.lay_gps_device_item;
    }


    @Override
    public void bindItem(View itemView, GpsDeviceItem item, int position) {
        // Both views are looked up on every bind, so the layout must contain tvVehicleNo and
        // tvDeviceModel.
        TextView textView = itemView.findViewById(R.id.tvVehicleNo);
        textView.setText(item.getVehicleNo());
        textView = itemView.findViewById(R.id.tvDeviceModel);
        textView.setText(item.getDeviceModel());
    }
}
