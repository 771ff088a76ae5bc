package com.taltator.flitrack.vts.models;

/**
 * A vehicle group of the user; checked marks it chosen in a list (id 0: the "all" row).
 */
public class GroupItem {
    private int groupId;
    private String groupName;
    /**
     * Gson and Java serialization skip transient fields, so checked is false on every parsed item
     * until a list sets it.
     */
    private transient boolean checked;

    public int getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
