package com.taltator.flitrack.vts.widgets.dragdrop;

import androidx.recyclerview.widget.RecyclerView;

/** Asked to start dragging a row (an ItemTouchHelper's startDrag, in the screen). */
public interface DragStartListener {
    /**
     * Given the holder of the row that should begin dragging.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
