/*
 * Keeps every row in allItems and the rows on screen in shownItems. clear and addAll reset
 * shownItems from allItems, which drops any search in force, and the filter writes its matches
 * back into shownItems. Binding builds one TextView per port inside the row. A tap on a port
 * reports the row's current position and that port to the PortClickListener.
 */
package com.taltator.flitrack.vts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.shared.core.base.listeners.PortClickListener;

import com.taltator.flitrack.vts.models.DigitalPortSummaryItem;
import com.taltator.mytrack.vts.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The digital port summary rows: a vehicle with one entry per port; the search filters the rows
 * by vehicle number.
 */
public class DigitalPortSummaryAdapter extends RecyclerView.Adapter<DigitalPortSummaryAdapter.ViewHolder> implements Filterable {
    private final Context context;
    private final List<DigitalPortSummaryItem> allItems = new ArrayList<>();
    /**
     * Replaced rather than changed in place by clear, addAll and publishResults, so the filter's
     * result list can be swapped in directly.
     */
    private List<DigitalPortSummaryItem> shownItems = new ArrayList<>();
    private PortClickListener portClickListener;

    public DigitalPortSummaryAdapter(Context context) {
        this.context = context;
    }

    public void setPortClickListener(PortClickListener portClickListener) {
        this.portClickListener = portClickListener;
    }

    public void clear() {
        allItems.clear();
        shownItems = new ArrayList<>();
        notifyDataSetChanged();
    }

    public void addAll(List<DigitalPortSummaryItem> items) {
        allItems.addAll(items);
        // Appends, so repeated calls add up; afterwards every row is shown again, even if a search
        // was active.
        shownItems = new ArrayList<>(allItems);
        notifyDataSetChanged();
    }

    /** The row shown at the position. */
    public DigitalPortSummaryItem getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public int getItemCount() {
        return shownItems.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_digital_port_summary, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DigitalPortSummaryItem item = shownItems.get(position);
        holder.tvVehicleNo.setText(item.getVehicleNo());
        // A recycled holder still holds the previous row's port views, so they are removed before
        // this row's are added.
        holder.portContainer.removeAllViews();
        for (DigitalPortSummaryItem.Ports port : item.getPorts()) {
            TextView tvPort = (TextView) LayoutInflater.from(context).inflate(R.layout.item_digital_port, holder.portContainer, false);
            // A port "DI1" with 3 events is labelled "DI1 (3)".
            tvPort.setText(String.format(Locale.ENGLISH, "%s (%d)", port.getPort(), port.getEvents()));
            // The position is read at tap time, not bind time, so it matches the row even after
            // rows shift.
            tvPort.setOnClickListener(v -> portClickListener.onPortClick(holder.getAdapterPosition(), port));
            holder.portContainer.addView(tvPort);
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence query) {
                // Matching ignores case and surrounding spaces; an empty query is contained in
                // every vehicle number, so it brings back all rows.
                String text = query.toString().trim().toLowerCase(Locale.ENGLISH);
                List<DigitalPortSummaryItem> matches = new ArrayList<>();
                // performFiltering runs on a worker thread, so it walks a copy of allItems rather
                // than the list itself.
                for (DigitalPortSummaryItem item : new ArrayList<>(allItems)) {
                    if (item.getVehicleNo().toLowerCase(Locale.ENGLISH).contains(text)) {
                        matches.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence query, FilterResults results) {
                // Runs on the main thread; the matches stay shown until the next addAll or clear.
                shownItems = (List<DigitalPortSummaryItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvVehicleNo;
        final LinearLayout portContainer;

        ViewHolder(View itemView) {
            super(itemView);
            tvVehicleNo = itemView.findViewById(R.id.tvVehicleNo);
            portContainer = itemView.findViewById(R.id.portContainer);
        }
    }
}
