/*
 * Gson request body with one "user" key, filled through setUser; there is no getter.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * One invitation to a group: the e-mail of the invited user.
 */
public class UserInvite {

    @SerializedName("user")
    private String user;

    public void setUser(String user) {
        this.user = user;
    }
}
