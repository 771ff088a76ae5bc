package com.taltator.flitrack.vts.models;

import com.google.gson.annotations.SerializedName;

/**
 * A company as the server lists it: its id and name.
 */
public class CompanyItem {
    /**
     * The server's upper-case keys fill these fields; renaming a field is harmless, but changing
     * an annotation value is not.
     */
    @SerializedName("COMPANYID")
    public int companyId;
    @SerializedName("COMPANYNAME")
    public String companyName;
}
