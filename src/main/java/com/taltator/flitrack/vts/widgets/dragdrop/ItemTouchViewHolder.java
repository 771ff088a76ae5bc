package com.taltator.flitrack.vts.widgets.dragdrop;

/** A row told when it is picked up for a drag and when it is let go. */
public interface ItemTouchViewHolder {
    void onItemSelected();

    /**
     * Undoes what onItemSelected showed for the drag.
     */
    void onItemClear();
}
