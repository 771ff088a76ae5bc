/*
 * Backs a spinner with a list it owns. The constructor hands the same ArrayList to ArrayAdapter,
 * so setItems refills that one list in place and the spinner shows the change after
 * notifyDataSetChanged.
 */
package com.taltator.flitrack.vts.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.taltator.flitrack.vts.models.AddDeviceSpinnerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The choices of one of the device screens' spinners.
 */
public class AddDeviceSpinnerAdapter extends ArrayAdapter<AddDeviceSpinnerItem> {
    private final ArrayList<AddDeviceSpinnerItem> items;

    public AddDeviceSpinnerAdapter(Context context) {
        this(context, new ArrayList<>());
    }

    private AddDeviceSpinnerAdapter(Context context, ArrayList<AddDeviceSpinnerItem> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        this.items = items;
        // The closed spinner draws simple_spinner_item rows, and the opened list uses the dropdown
        // layout.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public AddDeviceSpinnerItem getItem(int position) {
        return items.get(position);
    }

    /** Replaces the choices. */
    public void setItems(List<AddDeviceSpinnerItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy; changes made through it reach the spinner only after a
     * notify.
     */
    public ArrayList<AddDeviceSpinnerItem> getItems() {
        return items;
    }
}
