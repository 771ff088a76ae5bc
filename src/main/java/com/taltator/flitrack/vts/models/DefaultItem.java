package com.taltator.flitrack.vts.models;

import com.google.gson.annotations.SerializedName;

/**
 * An id and a name, as the server lists document types and the like.
 */
public class DefaultItem {
    @SerializedName("DOCUMENTTYPEID")
    private int id;
    @SerializedName("DOCUMENTTYPE")
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
