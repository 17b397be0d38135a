/*
 * Gson request body for signing in or registering with Facebook, serialized under the keys
 * provider, uid, token and pushToken.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Facebook credentials for login and registration. RegisterActivity passes
 * ("facebook", user id, token, pushToken) in this order.
 */
public class BodyLoginFb {

    @SerializedName("provider")
    private String provider;

    @SerializedName("uid")
    private String uid;

    @SerializedName("token")
    private String token;

    @SerializedName("pushToken")
    private String pushToken;

    /**
     * The parameters map one-to-one onto the fields in declaration order. Because all four are
     * Strings, swapping two still compiles but sends the values under the wrong keys.
     */
    public BodyLoginFb(String provider, String uid, String token, String pushToken) {
        this.provider = provider;
        this.uid = uid;
        this.token = token;
        this.pushToken = pushToken;
    }
}
