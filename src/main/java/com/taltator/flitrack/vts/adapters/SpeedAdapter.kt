/*
 * Shows speed values, each followed by the unit string, as rows with an indicator image, and keeps
 * one row marked as selected by enabling that row's image. The selected position and the indicator
 * view of the selected row are shared by binding and click handling. A tap disables the previously
 * recorded indicator, enables the tapped one, stores the position and reports it to the listener.
 * setSelectedPosition sets the position from outside and rebinds every row so the matching
 * indicator is enabled.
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

class SpeedAdapter(
    private val context: Context,
    private val speeds: Array<String>,
    private var speedUnit: String,
    private val listener: OnSpeedSelectedListener
) : RecyclerView.Adapter<SpeedAdapter.SpeedViewHolder>() {

    /**
     * -1 means no row is selected until a tap or a call to setSelectedPosition.
     */
    private var selectedPosition = -1
    private var selectedView: AppCompatImageView? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpeedViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.lay_speed, parent, false)
        return SpeedViewHolder(view)
    }

    override fun onBindViewHolder(holder: SpeedViewHolder, @SuppressLint("RecyclerView") position: Int)
    {
        holder.itemView.findViewById<TextView>(R.id.tvSpeedTitle).text = "${speeds[position]}$speedUnit"

        // The tag is rewritten on every bind, so the click handler reads the position this holder
        // currently shows.
        holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectedSpeed).tag = position
        // Reset first because a recycled holder may still carry the enabled state of another row.
        holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectedSpeed).isEnabled = false
        if (selectedPosition == position) {
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectedSpeed).isEnabled = true
            selectedView = holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectedSpeed)
            selectedPosition = position
        }

        holder.itemView.findViewById<View>(R.id.cl_Root).setOnClickListener {
            onSpeedItemSelected(holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectedSpeed), holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectedSpeed).tag as Int)
        }
    }

    private fun onSpeedItemSelected(view: AppCompatImageView, position: Int)
    {
        setSelectedImage(view, position)
    }

    private fun setSelectedImage(view: AppCompatImageView, position: Int)
    {
        // On the first tap with nothing recorded, the tapped view is disabled by the next line and
        // then enabled again, so the result is the same.
        if (selectedView == null) {
            selectedView = view
        }
        selectedView?.isEnabled = false
        view.isEnabled = true
        selectedView = view
        selectedPosition = position

        listener.onSpeedSelected(position)
    }

    override fun getItemCount(): Int = speeds.size

    inner class SpeedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnSpeedSelectedListener {
        fun onSpeedSelected(position: Int)
    }

    /**
     * For example, setSelectedPosition(2) followed by the full rebind leaves only row 2's
     * indicator enabled.
     */
    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

}
