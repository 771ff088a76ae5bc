package com.taltator.flitrack.vts.widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * A list adapter whose subclasses name a row layout and fill one row from one item. getItems is
 * the whole list; the rows show the items that pass the filter (all of them until one is run).
 * The filter matches the text the LabelProvider gives each item, ignoring case.
 */
public abstract class BaseItemAdapter<T> extends RecyclerView.Adapter<BaseItemAdapter.ItemHolder> implements Filterable {

    /** Gives the text of an item that the filter searches. */
    public interface LabelProvider<T> {
        String getLabel(T item);
    }

    private ArrayList<T> items = new ArrayList<>();
    /**
     * The same list, not a copy: every item shows until a filter runs.
     */
    private ArrayList<T> shownItems = items;
    private LabelProvider<T> labelProvider;
    private Function2<Integer, T, Unit> onItemClick;

    public abstract int getLayoutId();

    public abstract void bindItem(View itemView, T item, int position);

    public ArrayList<T> getItems() {
        return items;
    }

    /** The list is kept, not copied; the filter is cleared. */
    public void setItems(ArrayList<T> items) {
        this.items = items;
        this.shownItems = items;
        notifyDataSetChanged();
    }

    public void addAll(ArrayList<T> newItems) {
        // Appends to the whole list and drops any filter, so every item shows again.
        items.addAll(newItems);
        shownItems = items;
        notifyDataSetChanged();
    }

    public void setLabelProvider(LabelProvider<T> labelProvider) {
        this.labelProvider = labelProvider;
    }

    /** Subclasses call it from their rows' click listeners. */
    public Function2<Integer, T, Unit> getOnItemClick() {
        return onItemClick;
    }

    public void setOnItemClickListener(Function2<Integer, T, Unit> onItemClick) {
        this.onItemClick = onItemClick;
    }

    @Override
    public int getItemCount() {
        return shownItems.size();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // position counts rows of the shown list, which may differ from getItems when filtered.
        bindItem(holder.itemView, shownItems.get(position), position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's worker thread; publishResults runs on the main thread.
                ArrayList<T> matches = new ArrayList<>();
                // A null query counts as empty and matches every item.
                String query = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
                for (T item : items) {
                    // A non-empty query needs a LabelProvider and labels that are not null: "tr"
                    // matches "Truck 12".
                    if (query.isEmpty() || labelProvider.getLabel(item).toLowerCase(Locale.getDefault()).contains(query)) {
                        matches.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                // An empty query hands back items itself, so the rows follow the whole list again.
                results.values = query.isEmpty() ? items : matches;
                results.count = ((ArrayList<?>) results.values).size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swapped in whole, then every row is redrawn.
                shownItems = (ArrayList<T>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        ItemHolder(View itemView) {
            super(itemView);
        }
    }
}
