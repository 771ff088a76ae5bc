package com.taltator.flitrack.vts.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.taltator.flitrack.vts.models.AddDeviceSpinnerItem;

import java.util.List;

/**
 * The device models offered while the model field is typed in; filtered by name.
 */
public class DeviceModelAdapter extends ArrayAdapter<AddDeviceSpinnerItem> {

    public DeviceModelAdapter(Context context) {
        super(context, android.R.layout.simple_dropdown_item_1line);
    }

    /** The model at a position of the list as filtered now. */
    @Override
    public AddDeviceSpinnerItem getItem(int position) {
        // The position counts in the filtered list, so it matches the row picked in the dropdown.
        return super.getItem(position);
    }

    /** Replaces the models. */
    public void setItems(List<AddDeviceSpinnerItem> models) {
        // With notifying off, clear and addAll do not each redraw. The one notifyDataSetChanged
        // that follows redraws once and turns notifying back on.
        setNotifyOnChange(false);
        clear();
        addAll(models);
        notifyDataSetChanged();
    }
}
