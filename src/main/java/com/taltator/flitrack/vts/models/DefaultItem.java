package com.taltator.flitrack.vts.models;

/**
 * An id and a name, as the server lists document types and the like.
 */
public class DefaultItem {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
