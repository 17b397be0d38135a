/*
 * Gson model of one address component in a geocoding result. It holds the component's long and
 * short names and the type tags that say which part of the address it is.
 */
package com.welmeria.app.geo.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One address part of a geocoding result (street, number, city, ...), named by its types.
 */
public class Component {

    @SerializedName("long_name")
    private String longName;

    @SerializedName("short_name")
    private String shortName;

    /**
     * This is a list because one component can carry several type tags at once.
     */
    @SerializedName("types")
    private List<String> types;

    public String getLongName() {
        return longName;
    }

    public String getShortName() {
        return shortName;
    }

    public List<String> getTypes() {
        return types;
    }
}
