/*
 * Gson request body that is set once in the constructor and serialized under "visibleTo".
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body that makes the current user visible to another user, given by hash.
 */
public class BodyVisibility {

    @SerializedName("visibleTo")
    private String visibleTo;

    public BodyVisibility(String visibleTo) {
        this.visibleTo = visibleTo;
    }
}
