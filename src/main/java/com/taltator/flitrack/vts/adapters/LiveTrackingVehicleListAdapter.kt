/*
 * Holds its own copy of a cluster's vehicles. setItems replaces the contents, and refreshItems
 * swaps in newer objects by vehicle id without adding or removing rows. Each bound row shows the
 * number and status, and a tap hands that item to the optional listener.
 */
package com.taltator.flitrack.vts.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltator.flitrack.vts.models.LiveTrackingItem
import com.taltator.mytrack.vts.R

/**
 * The vehicles of a map cluster; a tap reports the vehicle.
 */
class LiveTrackingVehicleListAdapter(private val context: Context) :
    RecyclerView.Adapter<LiveTrackingVehicleListAdapter.ViewHolder>() {
    private val items = ArrayList<LiveTrackingItem>()
    private var listener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(item: LiveTrackingItem?)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    fun setItems(list: List<LiveTrackingItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /** Shows the listed vehicles' latest state, keeping only those already in the list. */
    fun refreshItems(latest: List<LiveTrackingItem>) {
        // associateBy keeps the last entry for a repeated id. A listed vehicle missing from latest
        // keeps its old data, and vehicles found only in latest are ignored. For items [A, B] and
        // latest [B', C] the list becomes [A, B'].
        val byId = latest.associateBy { it.vehicleId }
        for (i in items.indices) {
            byId[items[i].vehicleId]?.let { items[i] = it }
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_live_track_vehicle, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.number.text = item.vehicleNumber
        holder.status.text = item.vehicleStatus
        // The lambda captures the item bound now; the notify in refreshItems rebinds, so later
        // taps get the refreshed object. With no listener set, taps do nothing.
        holder.itemView.setOnClickListener { listener?.onItemClick(item) }
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val number: TextView = view.findViewById(R.id.tvVehicleNumber)
        val status: TextView = view.findViewById(R.id.tvVehicleStatus)
    }
}
