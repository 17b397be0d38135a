/*
 * Gson model of a result's geometry. It exposes only the point's latitude and longitude, reading
 * them from the nested location object.
 */
package com.welmeria.app.geo.model;

import com.google.gson.annotations.SerializedName;

/**
 * Geometry of a geocoding result; the point is under "location" as lat and lng.
 */
public class Geometry {

    @SerializedName("location")
    private Location location;

    /**
     * Both getters need a parsed location object; if the reply had no "location" key, they end in
     * a NullPointerException.
     */
    public double getLatitude() {
        return location.lat;
    }

    public double getLongitude() {
        return location.lng;
    }

    private static class Location {

        @SerializedName("lat")
        private double lat;

        @SerializedName("lng")
        private double lng;
    }
}
