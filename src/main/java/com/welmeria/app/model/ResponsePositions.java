package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ResponsePositions {

    /**
     * The "data" array holds Posicion items despite the field name users.
     */
    @SerializedName("data")
    private ArrayList<Posicion> users;

    public ArrayList<Posicion> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<Posicion> users) {
        this.users = users;
    }
}
