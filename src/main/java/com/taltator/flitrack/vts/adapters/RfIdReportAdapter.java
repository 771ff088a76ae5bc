/*
 * Lists RFID report entries, one row per RfIdItem. Each row shows the company and branch with
 * localized labels, the RFID, the date and time, and the weapon type with its id. setItems
 * replaces the whole list and clear empties it; both trigger a full redraw.
 */
package com.taltator.flitrack.vts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.taltator.flitrack.vts.models.RfIdItem;
import com.taltator.mytrack.vts.R;

import java.util.ArrayList;

public class RfIdReportAdapter extends RecyclerView.Adapter<RfIdReportAdapter.RfIdHolder> {

    private ArrayList<RfIdItem> items;
    private Context context;

    public RfIdReportAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    /**
     * Stores the caller's list itself rather than a copy. Later changes the caller makes to it
     * appear only after the next notify.
     */
    public void setItems(ArrayList<RfIdItem> list) {
        this.items = list;
        notifyDataSetChanged();
    }

    /**
     * Empties whichever list setItems last stored, and that can be the caller's own list.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RfIdHolder holder, int position) {
        RfIdItem item = items.get(position);
        // Each label and value are joined in the form "label : value", with a space on each side
        // of the colon.
        holder.tvBranch.setText(context.getString(R.string.branch).concat(" : ").concat(item.getBranch()));
        holder.tvCompany.setText(context.getString(R.string.company).concat(" : ").concat(item.getCompany()));
        holder.tvRfId.setText(item.getRfId());
        // The date and time are set as the hint, not the text, so they show only while the view
        // has no text.
        holder.tvDateTime.setHint(item.getDateTime());
        // Weapon type and id are shown as "type(id)", with no space before the bracket.
        holder.tvWeaponType.setText(item.getWeaponType().concat("(").concat(item.getWeaponId()).concat(")"));
    }

    @Override
    public RfIdHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.lay_rfid_report, parent, false);
        return new RfIdHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class RfIdHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tv_company)
        TextView tvCompany;
        @BindView(R.id.tv_branch)
        TextView tvBranch;
        @BindView(R.id.tv_weapon_type)
        TextView tvWeaponType;
        @BindView(R.id.tv_rf_id)
        TextView tvRfId;
        @BindView(R.id.tv_date_time)
        TextView tvDateTime;

        RfIdHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
