/*
 * Gson reply wrapper that maps the "data" array to a list of Poi; the list is null if "data" is
 * absent.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * POIs under "data".
 */
public class ResponsePoi {

    @SerializedName("data")
    private ArrayList<Poi> pois;

    public ArrayList<Poi> getPois() {
        return pois;
    }
}
