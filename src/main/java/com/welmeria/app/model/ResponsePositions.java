/*
 * Gson wrapper for a reply whose positions list comes from the "data" key; the list stays null if
 * that key is missing.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ResponsePositions {

    /**
     * The "data" array holds Posicion items.
     */
    @SerializedName("data")
    private ArrayList<Posicion> positions;

    public ArrayList<Posicion> getPositions() {
        return positions;
    }

    public void setPositions(ArrayList<Posicion> positions) {
        this.positions = positions;
    }
}
