/*
 * Shows one row of temperature and distance figures per object in a RecyclerView, and narrows the
 * rows with a case-insensitive substring search on the object name. setTemperatureData loads the
 * full list, and the lazily built filter swaps the visible list for the matches. The filter also
 * stores the query in searchQuery, which bind reads, so each bound row highlights the part of its
 * name that matches the last filtered text.
 */
package com.taltator.flitrack.vts.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.taltator.flitrack.vts.models.TemperatureSummaryItem
import com.taltator.mytrack.vts.R
import java.util.Locale

class TemperatureSummaryAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * A single filter instance is created on first access and is then returned by the filter
     * property every time.
     */
    private val temperatureFilter by lazy {
        TemperatureFilter()
    }
    var itemClickListener: ((TemperatureSummaryItem) -> Unit)? = null
    /**
     * These are the rows the adapter reports and binds; after filtering they are a subset of
     * allItems.
     */
    private var visibleItems = ArrayList<TemperatureSummaryItem>()
    /**
     * This is the unfiltered source list that performFiltering scans.
     */
    private var allItems = ArrayList<TemperatureSummaryItem>()
    private var searchQuery = ""
    /**
     * Both fields point at the same list that is passed in, so an empty query later restores this
     * list itself. searchQuery is left unchanged, so new rows still highlight the previous query
     * until the filter runs again.
     */
    fun setTemperatureData(alTempData: ArrayList<TemperatureSummaryItem>) {
        visibleItems = alTempData
        allItems = alTempData
        notifyDataSetChanged()
    }
    override fun getItemCount(): Int {
        return visibleItems.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as DetailViewHolder).bind()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.lay_temperature_summary_detail_item,parent,false)
        return DetailViewHolder(view)
    }
    inner class DetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind() {
            // adapterPosition indexes visibleItems, so it is only valid against the list the
            // adapter last reported through notifyDataSetChanged.
            val tempItem = visibleItems[adapterPosition]
            itemView.findViewById<AppCompatTextView>(R.id.tvVehicleNo).text =
                tempItem.objectName
            itemView.findViewById<AppCompatTextView>(R.id.tvAvgTempValue).text =
                "${tempItem.avgTemp}${tempItem.temperatureUnit}"
            itemView.findViewById<AppCompatTextView>(R.id.tvMinTempValue).text =
                "${tempItem.minTemp}${tempItem.temperatureUnit}"
            itemView.findViewById<AppCompatTextView>(R.id.tvMaxTempValue).text =
                "${tempItem.maxTemp}${tempItem.temperatureUnit}"
            itemView.findViewById<AppCompatTextView>(R.id.tvDistanceValue).text =
                "${tempItem.distance} ${tempItem.distanceUnit}"
            itemView.findViewById<AppCompatTextView>(R.id.tvStartLocationValue).text =
                tempItem.startLocation
            itemView.findViewById<AppCompatTextView>(R.id.tvEndLocationValue).text =
                tempItem.endLocation
            // The listener is set again on every bind, so a recycled row reports the item it now
            // shows.
            itemView.setOnClickListener {
                itemClickListener?.invoke(tempItem)
            }
            // Highlight the part of the object name that matches the search query
            if (tempItem.objectName.contains(searchQuery, true)) {
                val startIndex =
                    tempItem.objectName.lowercase(Locale.getDefault()).indexOf(searchQuery.lowercase(Locale.getDefault()))
                val endIndex = startIndex + searchQuery.length
                val spannable =
                    Spannable.Factory.getInstance()
                        .newSpannable(itemView.findViewById<AppCompatTextView>(R.id.tvVehicleNo).text)
                val styleSpan = StyleSpan(Typeface.BOLD)
                spannable.setSpan(
                    ForegroundColorSpan(Color.RED),
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannable.setSpan(styleSpan, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                itemView.findViewById<AppCompatTextView>(R.id.tvVehicleNo)
                    .setText(spannable, TextView.BufferType.SPANNABLE)
            }
        }
    }
    val filter: android.widget.Filter
        get() = temperatureFilter

    private inner class TemperatureFilter: android.widget.Filter() {
        override fun performFiltering(constraint: CharSequence): FilterResults {
            // The query is stored before matching so that rows bound after publishResults
            // highlight it.
            searchQuery = constraint.toString()
            val results = FilterResults()
            // An empty constraint returns allItems itself, which shows every row again.
            if (constraint.isNotEmpty()) {
                val query = constraint.toString().lowercase(Locale.getDefault())
                val size = allItems.size
                val tempList = ArrayList<TemperatureSummaryItem>()
                for (j in 0 until size) {
                    val name = allItems[j].objectName.lowercase(Locale.getDefault())
                    if (name.contains(query)) {
                        tempList.add(allItems[j])
                    }
                }
                results.count = tempList.size
                results.values = tempList
            } else {
                results.count = allItems.size
                results.values = allItems
            }
            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // The values are an ArrayList of items in both branches of performFiltering: either
            // the new match list or allItems.
            visibleItems = results.values as ArrayList<TemperatureSummaryItem>
            notifyDataSetChanged()
        }
    }
}
