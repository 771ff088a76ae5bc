// Stand-in for the sliding root menu library (com.yarolegovich:sliding-root-nav), which the
// registry does not serve: the members that the app calls, written from its calls.
package com.yarolegovich.slidingrootnav;

/**
 * A menu that lies behind the screen's content; opening it slides the content aside.
 */
public interface SlidingRootNav {
    boolean isMenuClosed();

    boolean isMenuOpened();

    void openMenu();

    void closeMenu();
}
