/*
 * Gson wrapper that maps the "data" array to a list of GroupAttender items; the list is null when
 * the key is absent.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ResponseUsersGroup {

    @SerializedName("data")
    private ArrayList<GroupAttender> users;

    public ArrayList<GroupAttender> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<GroupAttender> users) {
        this.users = users;
    }
}
