package com.taltator.flitrack.vts.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.taltator.flitrack.vts.models.LiveTrackingVehicleFind;

import java.util.ArrayList;

/**
 * Shows vehicle numbers in plain single-line rows. vehicles is the list on screen, and
 * allVehicles holds the full set that every filter pass searches.
 */
public class LiveTrackingVehicleAdapter extends BaseAdapter implements Filterable {


    private final Context context;
    private ArrayList<LiveTrackingVehicleFind> vehicles;
    private ArrayList<LiveTrackingVehicleFind> allVehicles;

    public LiveTrackingVehicleAdapter(Context context) {
        this.context = context;
        vehicles = new ArrayList<>();
        allVehicles = new ArrayList<>();
    }


    @Override
    public int getCount() {
        // Counts and positions refer to the currently filtered list, not the full set.
        return vehicles.size();
    }


    @Override
    public Filter getFilter() {
        return new VehicleFilter();
    }

    @Override
    public Object getItem(int i) {
        return vehicles.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it changes whenever the filter changes.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        //Check if the existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, viewGroup, false);
            viewHolder = new ViewHolder();

            // The background is set only when a row is inflated, because it is the same for every
            // row and stays in place when the row is reused.
            convertView.setBackgroundColor(Color.parseColor("#FFEEEFEF"));
            viewHolder.textView = convertView.findViewById(android.R.id.text1);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Reset data that might have been updated
        viewHolder.textView.setText(vehicles.get(position).getVehicleNumber());
        // The text colour is reapplied on every bind so a reused row never keeps a different
        // colour.
        viewHolder.textView.setTextColor(ResourcesCompat.getColor(context.getResources(), android.R.color.black, null));



        return convertView;
    }

    public static class ViewHolder {
        TextView textView;
    }


    public class VehicleFilter extends Filter {


        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // Null or empty text restores the full set. Otherwise matching is a case-insensitive
            // substring test, e.g. "ab" matches "GJ01AB1234".
            if (constraint != null && constraint.length() > 0) {

                ArrayList<LiveTrackingVehicleFind> filteredDataAux = new ArrayList<>();

                // Searching allVehicles rather than vehicles lets a shorter query widen the
                // result again after a longer one narrowed it.
                for (int i = 0; i < allVehicles.size(); i++) {

                    LiveTrackingVehicleFind data = allVehicles.get(i);

                    if (data.getVehicleNumber().toLowerCase().contains(constraint.toString().toLowerCase()))
                        filteredDataAux.add(allVehicles.get(i));
                }

                results.count = filteredDataAux.size();
                results.values = filteredDataAux;

            } else {
                results.count = allVehicles.size();
                // The full list itself is returned, not a copy, so vehicles and allVehicles
                // become the same list again.
                results.values = allVehicles;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Both branches of performFiltering set values, so vehicles never becomes null here.
            vehicles = (ArrayList<LiveTrackingVehicleFind>) results.values;

            notifyDataSetChanged();

        }

    }


    public void setItems(ArrayList<LiveTrackingVehicleFind> vehicles) {
        // Both fields take the caller's list without copying, so later changes to that list show
        // up here.
        this.vehicles = vehicles;
        this.allVehicles = vehicles;
        this.notifyDataSetChanged();
    }
}
