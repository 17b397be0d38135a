/*
 * Gson request body that carries only the group name, fixed in the constructor.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body to create or rename a group.
 */
public class BodyCreateGroup {

    @SerializedName("name")
    private String name;

    public BodyCreateGroup(String name) {
        this.name = name;
    }
}
