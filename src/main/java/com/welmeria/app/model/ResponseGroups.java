/*
 * Gson reply wrapper that maps the "data" array to a list of Group; the list is null when "data"
 * is absent.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Groups found by a search, under "data".
 */
public class ResponseGroups {

    @SerializedName("data")
    private ArrayList<Group> grupos;

    public ArrayList<Group> getGrupos() {
        return grupos;
    }
}
