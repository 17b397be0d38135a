/*
 * Request body with two boolean flags, serialized as "showMap" and "visible" and built from string
 * arguments.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

public class BodyVisibilityGroup {


    @SerializedName("showMap")
    private boolean showMap;

    @SerializedName("visible")
    private boolean visible;

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; null, "1", "yes" or any
     * other text becomes false.
     */
    public BodyVisibilityGroup(String showMap , String visible){
        this.showMap = Boolean.parseBoolean(showMap);
        this.visible = Boolean.parseBoolean(visible);
    }

    public boolean isShowMap() {
        return showMap;
    }

    public void setShowMap(boolean showMap) {
        this.showMap = showMap;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
