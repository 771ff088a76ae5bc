/*
 * Shows a list it keeps by reference, one row per reading day. The date is formatted from the
 * reading's millis with the user's saved date format, and the temperatures are printed to one
 * decimal. A tap hands the bound item to the listener set through setOnItemClickListener.
 */
package com.taltator.flitrack.vts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltator.flitrack.vts.extra.AppHelper;
import com.taltator.flitrack.vts.extra.AppPreferences;
import com.taltator.flitrack.vts.models.TemperatureDetailItem;
import com.taltator.mytrack.vts.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The temperature detail rows: the day of each reading with its lowest and highest temperature.
 */
public class TemperatureDetailAdapter extends RecyclerView.Adapter<TemperatureDetailAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(TemperatureDetailItem item);
    }

    private final Context context;
    private List<TemperatureDetailItem> items = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public TemperatureDetailAdapter(Context context) {
        this.context = context;
    }

    /**
     * The caller's list is kept as is, so changes the caller makes to it appear only after another
     * notify.
     */
    public void setItems(List<TemperatureDetailItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_temperature_detail, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TemperatureDetailItem item = items.get(position);
        // Read on each bind, so a changed date format shows the next time rows are bound.
        String dateFormat = AppPreferences.getInstance(context).getDateFormat();
        holder.tvDate.setText(AppHelper.getUserDateFormat(context, dateFormat).format(item.getMillis()));
        // Locale.ENGLISH keeps a dot as the decimal separator; a minimum of 3.14 and a maximum of
        // 7 show as "3.1 / 7.0".
        holder.tvTemperature.setText(String.format(Locale.ENGLISH, "%.1f / %.1f", item.getMinTemperature(), item.getMaxTemperature()));
        // The lambda captures the item bound now, so the tap reports this row's reading even if
        // the holder is later recycled and rebound.
        holder.itemView.setOnClickListener(v -> onItemClickListener.onItemClick(item));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvDate;
        final TextView tvTemperature;

        ViewHolder(View itemView) {
            super(itemView);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvTemperature = itemView.findViewById(R.id.tvTemperature);
        }
    }
}
