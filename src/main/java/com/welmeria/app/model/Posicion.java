/*
 * Gson body for a position. The constructor turns the two doubles into strings, latitude first.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A position sent to and read back from users/<hash>/positions, with the same shape as
 * LastPosition: coordinates as strings, latitude first.
 */
public class Posicion {

    @SerializedName("coordinates")
    private List<String> coordinates;

    public Posicion(double lat, double lng) {
        coordinates = new ArrayList<>();
        // String.valueOf gives Java's text form of the double: 40.4168 becomes "40.4168", but
        // 0.00001 becomes "1.0E-5" in exponent form.
        coordinates.add(String.valueOf(lat));
        coordinates.add(String.valueOf(lng));
    }
}
