// Stand-in for the sliding root menu library (com.yarolegovich:sliding-root-nav), which the
// registry does not serve: the members that the app calls, written from its calls.
package com.yarolegovich.slidingrootnav;

/**
 * Told how far the menu is open: 0 closed, 1 open.
 */
public interface DragListener {
    void onDrag(float progress);
}
