/*
 * Shows stoppage durations as rows labelled with a ">=" prefix and a minutes suffix, each with an
 * indicator image, and marks one row as selected by enabling its image. The selected position
 * starts at the first row, so that row's indicator is enabled when it is first bound. A tap
 * disables the previously recorded indicator, enables the tapped one and reports the position to
 * the listener. setSelectedPosition only stores the position, so the change shows as rows are next
 * bound.
 */
package com.taltator.flitrack.vts.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.taltator.mytrack.vts.R

class StoppageAdapter(
    private val context: Context,
    private val stoppages: Array<String>,
    private val listener: OnStoppageSelectedListener
) : RecyclerView.Adapter<StoppageAdapter.StoppageViewHolder>()
{
    /**
     * Starting at 0 makes the first row selected before any tap.
     */
    private var selectedPosition = 0
    private var selectedView: AppCompatImageView? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoppageViewHolder
    {
        val view = LayoutInflater.from(context).inflate(R.layout.lay_stoppage, parent, false)
        return StoppageViewHolder(view)
    }

    override fun onBindViewHolder(holder: StoppageViewHolder, @SuppressLint("RecyclerView") position: Int) {
        // For a value "10" the label is " >= 10 " followed by the minutes string.
        holder.itemView.findViewById<TextView>(R.id.tvStoppageTitle).text = " >= " + stoppages[position] + " " + context.getString(R.string.min)

        holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectedStoppage).tag = position
        // Reset first because a recycled holder may still carry the enabled state of another row.
        holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectedStoppage).isEnabled = false
        if (selectedPosition == position) {
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectedStoppage).isEnabled = true
            selectedView = holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectedStoppage)
            selectedPosition = position
        }

        holder.itemView.findViewById<View>(R.id.cl_StoppageRoot).setOnClickListener {
          onStoppageItemSelected(holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectedStoppage), holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectedStoppage).tag as Int)
        }
    }

    private fun onStoppageItemSelected(view: AppCompatImageView, position: Int)
    {
        setSelectedImage(view, position)
    }

    private fun setSelectedImage(view: AppCompatImageView, position: Int) {
        // selectedView stays null until a selected row is bound or tapped; in that case only the
        // tapped view changes.
        selectedView?.isEnabled = false
        view.isEnabled = true
        selectedView = view
        selectedPosition = position

        listener.onStoppageSelected(position)
    }

    override fun getItemCount(): Int = stoppages.size

    inner class StoppageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnStoppageSelectedListener {
        fun onStoppageSelected(position: Int)
    }

    /**
     * No refresh is requested here, so rows already on screen keep their current indicator until
     * they are rebound.
     */
    fun setSelectedPosition(position: Int) {
        selectedPosition = position
    }
}
