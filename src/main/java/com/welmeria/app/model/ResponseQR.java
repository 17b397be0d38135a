/*
 * Gson reply wrapper holding a single Group, which is null when the "group" key is missing.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to joining a group by invitation: the group joined.
 */
public class ResponseQR {

    @SerializedName("group")
    private Group group;

    public Group getGroup() {
        return group;
    }
}
