/*
 * Serializable Gson model of a user's last reported position: a list of coordinate strings and a
 * registration date string.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Last known position of a user: coordinates as strings, latitude first, and the date it was
 * taken.
 */
public class LastPosition implements Serializable {

    @SerializedName("coordinates")
    private List<String> coordinates;

    @SerializedName("regDate")
    private String regDate;

    /**
     * The values are strings, so callers must parse them. Index 0 is the latitude and index 1 the
     * longitude.
     */
    public List<String> getCoordinates() {
        return coordinates;
    }

    public String getRegDate() {
        return regDate;
    }
}
