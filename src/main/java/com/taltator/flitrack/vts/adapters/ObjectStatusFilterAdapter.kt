/*
 * Lists status keys in the order they were added. For each key it shows a colour dot, a localised
 * name and the count that the counts object gives for that key. Both mapping functions lower-case
 * the key and send any unknown key to the blue colour and the total label. setStatusCounts
 * replaces the counts and rebinds every row.
 */
package com.taltator.flitrack.vts.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.taltator.flitrack.vts.models.LiveTrackingObjectStatusFilterItem
import com.taltator.mytrack.vts.R

/**
 * The live map's status dropdown: each status with its colour and count; a tap reports the status.
 */
class ObjectStatusFilterAdapter(private val context: Context) :
    RecyclerView.Adapter<ObjectStatusFilterAdapter.ViewHolder>() {
    private val statuses = ArrayList<String>()
    /**
     * Starts as a fresh object, so rows bound before setStatusCounts show whatever it returns for
     * each status.
     */
    private var counts = LiveTrackingObjectStatusFilterItem()
    private var onItemClick: ((Int, String) -> Unit)? = null

    fun setOnItemClickListener(listener: (Int, String) -> Unit) {
        onItemClick = listener
    }

    fun clear() {
        statuses.clear()
        notifyDataSetChanged()
    }

    /**
     * Appends to the current statuses, so adding the same list twice shows each status twice
     * unless clear runs first.
     */
    fun addAll(items: List<String>) {
        statuses.addAll(items)
        notifyDataSetChanged()
    }

    fun setStatusCounts(item: LiveTrackingObjectStatusFilterItem) {
        counts = item
        notifyDataSetChanged()
    }

    /**
     * Returns a colour resource id, not a colour; onBindViewHolder resolves it with
     * ContextCompat.getColor. "Running" and "RUNNING" both give mapGreen.
     */
    fun getStatusColor(status: String): Int = when (status.lowercase()) {
        "running" -> R.color.mapGreen
        "stop" -> R.color.mapRed
        "idle" -> R.color.mapYellow
        "inactive" -> R.color.grey
        else -> R.color.mapBlue
    }

    /**
     * Any key other than the four listed, such as "all", gets the total label.
     */
    fun getStatusName(status: String): String = when (status.lowercase()) {
        "running" -> context.getString(R.string.running)
        "stop" -> context.getString(R.string.stop)
        "idle" -> context.getString(R.string.idle)
        "inactive" -> context.getString(R.string.inactive)
        else -> context.getString(R.string.total)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_object_status, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val status = statuses[position]
        holder.dot.setBackgroundColor(ContextCompat.getColor(context, getStatusColor(status)))
        holder.name.text = getStatusName(status)
        holder.count.text = counts.getVehicleCountByStatus(status)
        // Reports the row's position at tap time together with the raw status key, not the
        // translated name.
        holder.itemView.setOnClickListener { onItemClick?.invoke(holder.adapterPosition, status) }
    }

    override fun getItemCount(): Int = statuses.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dot: View = view.findViewById(R.id.viewStatusDot)
        val name: TextView = view.findViewById(R.id.tvStatusName)
        val count: TextView = view.findViewById(R.id.tvStatusCount)
    }
}
