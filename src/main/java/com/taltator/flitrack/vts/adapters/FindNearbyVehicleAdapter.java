/*
 * Lists vehicle numbers in single-line rows and narrows them with a case-insensitive substring
 * search. setItems points both the shown list and the searched list at the same list. The filter
 * scans the full list on the Filter's worker thread, builds a new list of matches, then swaps the
 * shown list to it. An empty query hands back the full list itself, so both fields again refer to
 * one list.
 */
package com.taltator.flitrack.vts.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.taltator.flitrack.vts.models.FindNearbyVehicleModel;

import java.util.ArrayList;

/**
 * Uses the same scheme as the live tracking list. vehicles is what is shown, and allVehicles
 * is the full set each query searches.
 */
public class FindNearbyVehicleAdapter extends BaseAdapter implements Filterable {

    private ArrayList<FindNearbyVehicleModel> vehicles;
    private ArrayList<FindNearbyVehicleModel> allVehicles;
    private Context context;


    public FindNearbyVehicleAdapter(Context context) {
        this.context = context;
        vehicles = new ArrayList<>();
        allVehicles = new ArrayList();
    }

    /**
     * Both fields hold the caller's list without copying it, so every later filter pass starts
     * from this whole set.
     */
    public void setItems(ArrayList<FindNearbyVehicleModel> vehicles) {
        this.vehicles = vehicles;
        this.allVehicles = vehicles;
        notifyDataSetChanged();
    }

    @Override
    public FindNearbyVehicleModel getItem(int i) {
        return vehicles.get(i);
    }

    @Override
    public int getCount() {
        return vehicles.size();
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // A new row is inflated on every call and convertView is never reused. The annotation
        // silences the lint warning about that.
        convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, viewGroup, false);
        TextView textView = convertView.findViewById(android.R.id.text1);
        textView.setText(vehicles.get(position).getVehicleNumber());
        return convertView;
    }

    @Override
    public android.widget.Filter getFilter() {
        // Each call builds a new filter object; none is kept.
        return new NearbyVehicleFilter();
    }


    private class NearbyVehicleFilter extends android.widget.Filter {

        @Override
        protected android.widget.Filter.FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();
            // A null query leaves values null, and publishResults then keeps the current list as
            // it is.
            if (charSequence != null) {
                if (charSequence.length() > 0) {
                    // Both the query and each vehicle number are lowercased, so the query "ab"
                    // matches "KA01AB1234".
                    String filterNumber = charSequence.toString().toLowerCase();
                    ArrayList<FindNearbyVehicleModel> tempList = new ArrayList<>();
                    int count = allVehicles.size();
                    for (int i = 0; i < count; i++) {
                        String filteredDataItem = allVehicles.get(i).getVehicleNumber().toLowerCase();
                        if (filteredDataItem.contains(filterNumber)) {
                            tempList.add(allVehicles.get(i));
                        }
                    }
                    results.count = tempList.size();
                    results.values = tempList;
                } else {
                    results.count = allVehicles.size();
                    results.values = allVehicles;
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            if (filterResults != null && filterResults.values != null) {
                vehicles = (ArrayList<FindNearbyVehicleModel>) filterResults.values;
                notifyDataSetChanged();
            }
        }
    }

}
