package com.taltator.flitrack.vts.models;

/**
 * One row of the drawer: its label and icon.
 */
public class DrawerItem {
    /**
     * Both fields are final, so a changed drawer row needs a new item.
     */
    private final String title;
    private final int icon;

    public DrawerItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
