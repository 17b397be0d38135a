/*
 * Gson request body for saving a POI. It is filled once through the constructor with the text
 * fields, the location pair and the optional group and avatar hashes.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Body to create or edit a POI. loc holds latitude and longitude as strings; group and avatar
 * are hashes, left out when null.
 */
public class BodyPoi {

    @SerializedName("description")
    private String description;

    @SerializedName("group")
    private String group;

    @SerializedName("loc")
    private ArrayList<String> loc;

    @SerializedName("name")
    private String name;

    @SerializedName("street")
    private String street;

    @SerializedName("avatar")
    private String avatar;

    /**
     * loc is stored as the given list, not a copy. It must hold the latitude at index 0 and the
     * longitude at index 1, the order Poi uses when it reads the values back.
     */
    public BodyPoi(String description, String group, ArrayList<String> loc, String name, String street, String avatar) {
        this.description = description;
        this.group = group;
        this.loc = loc;
        this.name = name;
        this.street = street;
        this.avatar = avatar;
    }
}
