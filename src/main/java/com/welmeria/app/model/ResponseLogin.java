/*
 * Gson reply for login and sign-up. It exposes the encode token string and the User, and each is
 * null when its key is missing.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to login and registration: the session token ("encode") and the user.
 */
public class ResponseLogin {

    @SerializedName("encode")
    private String encode;

    @SerializedName("user")
    private User user;

    public String getEncode() {
        return encode;
    }

    public User getUser() {
        return user;
    }
}
