/*
 * Gson model of one geocoding result, pairing its list of address components with its geometry.
 */
package com.welmeria.app.geo.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One result of a geocoding reply: its address parts and its geometry.
 */
public class Result {

    /**
     * Gson leaves this null when the reply has no "address_components" key.
     */
    @SerializedName("address_components")
    private List<Component> components;

    @SerializedName("geometry")
    private Geometry geometry;

    public List<Component> getComponents() {
        return components;
    }

    public Geometry getGeometry() {
        return geometry;
    }
}
