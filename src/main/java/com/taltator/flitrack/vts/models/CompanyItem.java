package com.taltator.flitrack.vts.models;

import com.google.gson.annotations.SerializedName;

/**
 * A server reply row; its fields come with the screens that read them.
 */
public class CompanyItem {
    @SerializedName("COMPANYID")
    public int companyId;
    @SerializedName("COMPANYNAME")
    public String companyName;
}
