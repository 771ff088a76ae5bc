/*
 * Shows sensor readings, one row per TemperatureItems entry, in up to three blocks. These are
 * temperature with its port, battery percentage with its label, and BLE voltage. onBindViewHolder
 * shows a block only when its value is neither empty nor a single space, and hides it otherwise.
 * That way a recycled row never keeps a block from another item. setItems swaps in a new list and
 * redraws everything.
 */
package com.taltator.flitrack.vts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.taltator.flitrack.vts.models.TemperatureItems;
import com.taltator.mytrack.vts.R;

import java.util.ArrayList;

public class TemperatureAdapter extends RecyclerView.Adapter<TemperatureAdapter.ViewHolder> {

    private final Context context;
    private ArrayList<TemperatureItems> items;

    public TemperatureAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    /**
     * Stores the given list itself rather than a copy.
     */
    public void setItems(ArrayList<TemperatureItems> items) {
        this.items = items;
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TemperatureItems item = items.get(position);
        // A value of exactly one space counts as missing, just like an empty string. Other blank
        // strings, such as two spaces, still pass.
        if(!item.getTemperature().isEmpty() && !item.getTemperature().equals(" ")) {
            holder.groupTemperature.setVisibility(View.VISIBLE);
            // The text must parse as a number, or parseDouble throws. The value is re-printed from
            // the double, so "25" shows as "25.0".
            double d= Double.parseDouble(item.getTemperature());
            // A unit of "C" in either case gives Celsius. Any other unit, including an empty one,
            // is shown as Fahrenheit.
            if (item.getUnit().equalsIgnoreCase("C")) {
                holder.tvTemp.setText(String.valueOf(d).concat(" ℃"));
            } else {
                holder.tvTemp.setText(String.valueOf(d).concat(" ℉"));

            }

            holder.tvTempPort.setText(item.getTemperaturePort());
        }else holder.groupTemperature.setVisibility(View.GONE);
        
        if(!item.getBattery().isEmpty() && !item.getBattery().equals(" ")){
                holder.groupBattery.setVisibility(View.VISIBLE);
                // A percent sign is appended, so "80" becomes "80%".
                holder.tvBattery.setText(item.getBattery().concat("%"));
                holder.tvBatteryLabel.setText(item.getBatteryPort());
        }else {
            holder.groupBattery.setVisibility(View.GONE);
        }
        
        if(!item.getBleVoltage().isEmpty() && !item.getBleVoltage().equals(" ")){
            holder.groupBleVoltage.setVisibility(View.VISIBLE);
            holder.tvBleVoltage.setText(item.getBleVoltage());
            // This label is always the same localized string, whereas the other two blocks take
            // their labels from the item.
            holder.tvBleVoltageLabel.setText(context.getString(R.string.ble_voltage));
        }else {
            holder.groupBleVoltage.setVisibility(View.GONE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.lay_temperature, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tv_temp)
        TextView tvTemp;
        @BindView(R.id.tv_temp_port)
        TextView tvTempPort;
        @BindView(R.id.tvBattery)
        TextView tvBattery;
        @BindView(R.id.tv_ble_voltage_value)
        TextView tvBleVoltage;
        @BindView(R.id.tv_ble_voltage_name)
        TextView tvBleVoltageLabel;
        @BindView(R.id.tvBatteryLabel)
        TextView tvBatteryLabel;
        @BindView(R.id.groupTemperature)
        Group groupTemperature;
        @BindView(R.id.groupBattery)
        Group groupBattery;
        @BindView(R.id.groupBleVoltage)
        Group groupBleVoltage;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
