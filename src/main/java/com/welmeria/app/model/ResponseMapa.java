/*
 * Gson reply wrapper that maps the "data" array to a list of User; the list is null when "data" is
 * absent.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Users shown on the map, under "data".
 */
public class ResponseMapa {

    @SerializedName("data")
    private ArrayList<User> usuarios;

    public ArrayList<User> getUsuarios() {
        return usuarios;
    }
}
