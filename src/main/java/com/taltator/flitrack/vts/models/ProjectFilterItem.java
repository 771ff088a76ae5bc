package com.taltator.flitrack.vts.models;

import com.google.gson.annotations.SerializedName;

/**
 * A project the user's vehicles are classified under.
 */
public class ProjectFilterItem {
    /**
     * projectId arrives as text, unlike companyId in CompanyItem, which is an int.
     */
    @SerializedName("PROJECTID")
    public String projectId;
    @SerializedName("PROJECTNAME")
    public String projectName;
}
