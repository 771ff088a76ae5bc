/*
 * Draws each DrawerItem as a title and icon row from item_drawer. setItems keeps the given list by
 * reference rather than copying it. A tap passes the row's position at tap time to the listener,
 * and getItem maps a position back to its title.
 */
package com.taltator.flitrack.vts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taltator.flitrack.vts.models.DrawerItem;
import com.taltator.mytrack.vts.R;

import java.util.ArrayList;

/**
 * The drawer's rows; a tap reports the row's position.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.ViewHolder> {

    public interface OnDrawerItemClickListener {
        void onDrawerItemClick(int position);
    }

    private final String userName;
    private final Context context;
    private final OnDrawerItemClickListener listener;
    private ArrayList<DrawerItem> items = new ArrayList<>();

    public DrawerAdapter(String userName, Context context, OnDrawerItemClickListener listener) {
        this.userName = userName;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Later changes the caller makes to this list appear only after another notify.
     */
    public void setItems(ArrayList<DrawerItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Gives only the title of the row at the position; a position outside the list throws
     * IndexOutOfBoundsException.
     */
    public String getItem(int position) {
        return items.get(position).getTitle();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_drawer, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DrawerItem item = items.get(position);
        holder.tvTitle.setText(item.getTitle());
        // getIcon is used as a drawable resource id.
        holder.imgIcon.setImageResource(item.getIcon());
        // The position is read when tapped, so it stays right after rows move. It is NO_POSITION
        // (-1) while the row is being removed.
        holder.itemView.setOnClickListener(v -> listener.onDrawerItemClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvTitle;
        final ImageView imgIcon;

        ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvDrawerItem);
            imgIcon = itemView.findViewById(R.id.imgDrawerIcon);
        }
    }
}
