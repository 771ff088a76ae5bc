/*
 * Keeps a copy of all objects, the subset that matches the current query, and the set of watched
 * object ids. updateData replaces all three at once and reapplies the given query. The Filter
 * recomputes the visible subset from allItems for a new query. Each row's checkbox reflects
 * selectedIds, and a long tap flips the id there before the listener hears of it, so the ticks
 * stay right without another updateData.
 */
package com.taltator.flitrack.vts.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.taltator.flitrack.vts.models.ParkingObjectBean
import com.taltator.mytrack.vts.R

/**
 * The parking objects of the parking map, each with a tick while it is watched. A tap goes to the
 * listener; a long tap toggles the tick and tells the listener the new state. The filter keeps the
 * objects whose number contains the query.
 */
class ParkingObjectAdapter(
    private val context: Context,
    private val listener: OnParkingItemClickListener
) : RecyclerView.Adapter<ParkingObjectAdapter.ViewHolder>(), Filterable {

    interface OnParkingItemClickListener {
        fun onRoomItemClick(position: Int, data: ParkingObjectBean)

        fun onRoomItemLongClick(position: Int, data: ParkingObjectBean, isSelect: Boolean)
    }

    private var allItems: List<ParkingObjectBean> = ArrayList()
    private var items: List<ParkingObjectBean> = ArrayList()
    /**
     * Holds ids, not positions, so a tick survives filtering; because it is a set, a repeated id
     * counts once.
     */
    private val selectedIds = HashSet<Int>()

    /** Takes the objects and the watched ids, and shows those that match the query. */
    fun updateData(list: List<ParkingObjectBean>, ids: List<Int>?, query: String) {
        allItems = ArrayList(list)
        selectedIds.clear()
        // A null ids list leaves nothing ticked.
        ids?.let { selectedIds.addAll(it) }
        items = matching(query)
        notifyDataSetChanged()
    }

    /**
     * Matches a case-insensitive substring of the trimmed query. An object with no number is
     * treated as an empty string, so it matches only an empty query, and an empty query keeps
     * every object. The query " ab " matches "XAB12".
     */
    private fun matching(query: String): List<ParkingObjectBean> =
        allItems.filter { (it.objectNumber ?: "").contains(query.trim(), ignoreCase = true) }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            // A null constraint is treated as empty, so all objects are shown.
            results.values = matching(constraint?.toString() ?: "")
            return results
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            items = results.values as List<ParkingObjectBean>
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_parking_object, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.number.text = item.objectNumber
        // Set on every bind because a recycled holder keeps the previous row's tick.
        holder.selected.isChecked = selectedIds.contains(item.objectId)
        holder.itemView.setOnClickListener { listener.onRoomItemClick(holder.adapterPosition, item) }
        holder.itemView.setOnLongClickListener {
            val isSelect = !selectedIds.contains(item.objectId)
            if (isSelect) selectedIds.add(item.objectId) else selectedIds.remove(item.objectId)
            holder.selected.isChecked = isSelect
            listener.onRoomItemLongClick(holder.adapterPosition, item, isSelect)
            // Returning true consumes the long press, so the plain tap listener does not also
            // fire.
            true
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val number: TextView = view.findViewById(R.id.tvObjectNumber)
        val selected: AppCompatCheckBox = view.findViewById(R.id.chkParking)
    }
}
