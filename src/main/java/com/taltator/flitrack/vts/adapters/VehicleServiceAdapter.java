/*
 * Lists vehicles with their insurance, tax and tvCf values, and filters them by vehicle number.
 * Two lists are kept: allItems holds everything passed to setVehicles, and items holds what is
 * shown. The Filter replaces items with the matching subset. The filter also stores the lowercased
 * query in filterText, which onBindViewHolder uses to color the matched part of each number red.
 */
package com.taltator.flitrack.vts.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.taltator.flitrack.vts.extra.ImageHelper;
import com.taltator.flitrack.vts.models.VehicleServiceBean;
import com.taltator.mytrack.vts.R;

import java.util.ArrayList;
import java.util.List;

public class VehicleServiceAdapter extends RecyclerView.Adapter<VehicleServiceAdapter.VH>
        implements Filterable {
    /**
     * Lowercased query from the last filtering. It starts empty, and an empty query matches every
     * vehicle number.
     */
    private String filterText = "";
    private Context context;
    private ImageHelper imageLoader;
    private ArrayList<VehicleServiceBean> items;
    /**
     * Full unfiltered set that each filtering pass searches. After an empty query, items refers to
     * this same list.
     */
    private ArrayList<VehicleServiceBean> allItems;

    public VehicleServiceAdapter(Context context) {
        this.context = context;
        imageLoader = new ImageHelper(context);
        items = new ArrayList<>();
        allItems = new ArrayList<>();
    }

    public void setVehicles(ArrayList<VehicleServiceBean> list) {
        // items becomes the caller's list and allItems a copy of its contents.
        this.items = list;
        allItems.clear();
        allItems.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Resets the query along with both lists, so data set later is not drawn with an old
     * highlight.
     */
    public void clear() {
        filterText = "";
        items.clear();
        allItems.clear();
        notifyDataSetChanged();
    }

    public VehicleServiceBean getVehicle(int position) {
        return items.get(position);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        VehicleServiceBean item = getVehicle(holder.getAdapterPosition());
        holder.tvVehicleNumber.setText(item.getVehicleNo());
        holder.tvInsurance.setText(item.getInsurance());
        holder.tvTax.setText(item.getTax());
        holder.tvCf.setText(item.getCf());
        // The icon depends on the vehicle type only; the state passed in is always "RUNNING".
        imageLoader.load(holder.imgVehicle, item.getVehicletype(),
                "RUNNING");
        // Highlight the part of the vehicle number that matches the current filter
        String title = item.getVehicleNo().toLowerCase();
        // filterText is already lowercase, so the match ignores case. With an empty filter the
        // match is at 0 and the span covers no characters, so the number stays uncolored.
        if (title.contains(filterText)) {
            int startPos = title.indexOf(filterText);
            // Example: number "XY12AB" with filter "ab" lowercases to "xy12ab", which gives start
            // 4 and end 6, so "AB" turns red.
            int endPos = startPos + filterText.length();
            // A new Spannable copy of the displayed number gets the color span and then replaces
            // the plain text.
            Spannable spannable = Spannable.Factory.getInstance().newSpannable(holder.tvVehicleNumber.getText());
            spannable.setSpan(new ForegroundColorSpan(Color.RED), startPos, endPos,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.tvVehicleNumber.setText(spannable);
        }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.lay_vehicle_service, parent, false);
        return new VH(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Runs on a worker thread, as Filter does. The query is lowercased once so that
                // matching ignores case.
                String charString = charSequence.toString().toLowerCase();
                FilterResults filterResults = new FilterResults();
                // filterText is updated before the results are published, so the rebinds that
                // follow highlight the new query.
                filterText = charString;
                if (charString.isEmpty()) {
                    // An empty query returns allItems itself, not a copy, so items and allItems
                    // then share one list.
                    filterResults.values = allItems;
                    filterResults.count = allItems.size();
                } else {
                    List<VehicleServiceBean> filteredList = new ArrayList<>();
                    for (VehicleServiceBean vehicle : allItems) {
                        if (vehicle.getVehicleNo().toLowerCase().contains(charString)) {
                            filteredList.add(vehicle);
                        }
                    }
                    filterResults.values = filteredList;
                    filterResults.count = filteredList.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Both branches of performFiltering put an ArrayList in values, which matches the
                // cast below; the whole list is then redrawn.
                if (filterResults.values != null) {
                    try {
                        items = (ArrayList<VehicleServiceBean>) filterResults.values;
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        };
    }

    /**
     * Row holder whose fields are filled by ButterKnife.bind from the ids on its fields.
     */
    static class VH extends RecyclerView.ViewHolder {

        @BindView(R.id.img_vehicle)
        ImageView imgVehicle;
        @BindView(R.id.tv_vehicle_number)
        TextView tvVehicleNumber;
        @BindView(R.id.tv_insurance)
        TextView tvInsurance;
        @BindView(R.id.tv_tax)
        TextView tvTax;
        @BindView(R.id.tv_cf)
        TextView tvCf;

        VH(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
