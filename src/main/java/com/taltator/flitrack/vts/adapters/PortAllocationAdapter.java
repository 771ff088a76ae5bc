/*
 * Holds one PortAllocationItem per property and builds each row's views in code: a name, and a
 * Spinner filled with that item's portAllocations. The spinner writes the chosen port id back into
 * the item. The items are therefore the shared state that getSelectedCount, allocationJson and
 * specificationJson read later. A selectedPortId of 0 means no port, and all three skip such
 * items.
 */
package com.taltator.flitrack.vts.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taltator.flitrack.vts.models.AddDeviceSpinnerItem;
import com.taltator.flitrack.vts.models.PortAllocationItem;

import java.util.ArrayList;

/**
 * The port sheet: one row per property of the device model, with a spinner of the ports it may
 * take. In edit mode the device's saved port specification ids are sent with the allocation.
 */
public class PortAllocationAdapter extends RecyclerView.Adapter<PortAllocationAdapter.Row> {
    private final Context context;
    /**
     * Fixed at construction; only allocationJson reads it.
     */
    private final boolean editMode;
    private final ArrayList<PortAllocationItem> items = new ArrayList<>();

    public PortAllocationAdapter(Context context, boolean editMode) {
        this.context = context;
        this.editMode = editMode;
    }

    public void setItems(ArrayList<PortAllocationItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /** How many properties have a port chosen. */
    public int getSelectedCount() {
        int count = 0;
        for (PortAllocationItem item : items) {
            if (item.selectedPortId != 0) count++;
        }
        return count;
    }

    /** The chosen ports as the server takes them. */
    public String allocationJson() {
        JsonArray allocation = new JsonArray();
        for (PortAllocationItem item : items) {
            // With editMode off and two items whose ports are 5 and 0, the result has a single
            // object, carrying the first item's model port specification id and PORTALLOCATIONID
            // 5.
            if (item.selectedPortId == 0) continue;
            JsonObject port = new JsonObject();
            port.addProperty("MODELPORTSPECIFICATIONID", item.modelPortSpecificationId);
            port.addProperty("PORTALLOCATIONID", item.selectedPortId);
            // Added only in edit mode; otherwise the key is absent, not null.
            if (editMode) port.addProperty("DEVICEPORTSPECIFICATIONID", item.devicePortSpecificationId);
            allocation.add(port);
        }
        return allocation.toString();
    }

    /** The chosen ports in the form a device keeps them (its portSpecification). */
    public String specificationJson() {
        JsonArray specification = new JsonArray();
        for (PortAllocationItem item : items) {
            if (item.selectedPortId == 0) continue;
            JsonObject port = new JsonObject();
            port.addProperty("PROPERTYNAME", item.propertyName);
            // Here the port id is written as a string, while allocationJson writes it as a number:
            // 5 becomes "5".
            port.addProperty("PORTALLOCATION", String.valueOf(item.selectedPortId));
            port.addProperty("DEVICEPORTSPECIFICATIONID", item.devicePortSpecificationId);
            specification.add(port);
        }
        return specification.toString();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Row onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView name = new TextView(context);
        // Width 0 with weight 1 on both children gives the name and the spinner half of the row
        // each.
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Spinner ports = new Spinner(context, Spinner.MODE_DROPDOWN);
        row.addView(ports, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return new Row(row, name, ports);
    }

    @Override
    public void onBindViewHolder(@NonNull Row holder, int position) {
        PortAllocationItem item = items.get(position);
        holder.name.setText(item.propertyName);
        // A new adapter on each bind, because each property has its own port list.
        AddDeviceSpinnerAdapter adapter = new AddDeviceSpinnerAdapter(context);
        adapter.setItems(item.portAllocations);
        // Detached while the adapter and selection are set, so the old listener, which points at
        // another item, cannot receive those changes.
        holder.ports.setOnItemSelectedListener(null);
        holder.ports.setAdapter(adapter);
        // Selects the entry whose id equals the saved one. If several match, the last one wins; if
        // none match, the spinner keeps its first entry.
        for (int i = 0; i < item.portAllocations.size(); i++) {
            if (item.portAllocations.get(i).id == item.selectedPortId) holder.ports.setSelection(i);
        }
        holder.ports.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                // Writes straight into the shared item, which the count and both JSON builders
                // read later.
                item.selectedPortId = item.portAllocations.get(index).id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView name;
        final Spinner ports;

        Row(View itemView, TextView name, Spinner ports) {
            super(itemView);
            this.name = name;
            this.ports = ports;
        }
    }
}
