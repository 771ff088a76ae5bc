/*
 * Sets itself up with a vertical LinearLayoutManager, fixed size and no overscroll, and swaps its
 * own visibility with an optional empty view based on the adapter's item count. The empty view
 * comes either from the emptyView attribute, which is resolved in the parent once the view is
 * attached, or from setEmptyView. Each adapter passed to setAdapter gets the shared observer,
 * which recomputes visibility on full changes, insertions and removals.
 */
package com.taltator.flitrack.vts.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltator.mytrack.vts.R

class BaseRecyclerView constructor(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    /**
     * Resource id read from the layout attribute; 0 means none was given.
     */
    private var emptyViewId = 0
    private var emptyView: ViewGroup? = null

    private val observer = object : RecyclerView.AdapterDataObserver() {

        override fun onChanged() {
            updateEmptyVisibility()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            updateEmptyVisibility()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            updateEmptyVisibility()
        }

    }

    internal fun getObserver(): AdapterDataObserver {
        return observer
    }

    init {
        readAttributes(attrs)
    }

    /**
     * The lookup runs in the parent, so the empty view must sit inside the parent's tree; the cast
     * requires that parent to be a ViewGroup.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (emptyViewId != 0) {
            emptyView = (parent as ViewGroup).findViewById(emptyViewId)
            updateEmptyVisibility()
        }
    }

    /**
     * The observer moves from the old adapter to the new one; passing null only unregisters it and
     * shows the empty view.
     */
    override fun setAdapter(adapter: Adapter<*>?) {
        val oldAdapter = getAdapter()
        super.setAdapter(adapter)
        oldAdapter?.unregisterAdapterDataObserver(observer)
        adapter?.registerAdapterDataObserver(observer)
        updateEmptyVisibility()
    }

    fun setEmptyView(emptyView: ViewGroup) {
        this.emptyView = emptyView
        updateEmptyVisibility()
    }

    private fun readAttributes(attrs: AttributeSet?) {
        if (attrs != null) {
            val a = getContext().theme.obtainStyledAttributes(attrs, R.styleable.attrs, 0, 0)
            try {
                // Defaults to 0 when the attribute is absent.
                emptyViewId = a.getResourceId(R.styleable.attrs_emptyView, 0)
            } finally {
                a.recycle()
            }
        }

        layoutManager = LinearLayoutManager(getContext());
        setHasFixedSize(true)
        overScrollMode = View.OVER_SCROLL_NEVER
    }

    /**
     * Method to update the visibility of the empty view
     */
    private fun updateEmptyVisibility() {
        // Without an empty view nothing changes. With one, 0 items or no adapter shows the empty
        // view and hides the list, e.g. 3 items do the reverse.
        emptyView?.let {
            with(adapter) {
                it.visibility = when {
                    this != null && itemCount != 0 -> View.GONE
                    else -> View.VISIBLE
                }
                // Adapter has no visibility property, so this sets the RecyclerView's own
                // visibility.
                visibility = when {
                    this != null && itemCount != 0 -> View.VISIBLE
                    else -> View.GONE
                }
            }
        }
    }
}
