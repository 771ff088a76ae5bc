package com.taltator.flitrack.vts.widgets.dragdrop;

/** An adapter whose rows can be dragged to another place or swiped away. */
public interface ItemMoveCallback {
    /**
     * The result tells the caller whether the row was moved.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
