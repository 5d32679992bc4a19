package com.calnovo.customer.models.passes;

import com.google.gson.annotations.SerializedName;

/**
 * How the passes screen shows one kind of pass: {"visibility": bool, "label": .., "description": ..}.
 */
public class PassTypeConfig {

    @SerializedName("visibility")
    private boolean visibility;

    @SerializedName("label")
    private String label;

    @SerializedName("description")
    private String description;

    public boolean getVisibility() {
        return visibility;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }
}
