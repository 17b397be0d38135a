/*
 * Gson request body with a single field, set through setUnique before the key request is sent.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the API key request: the device's unique id.
 */
public class BodyCrearApi {

    @SerializedName("unique")
    private String unique;

    public void setUnique(String unique) {
        this.unique = unique;
    }
}
