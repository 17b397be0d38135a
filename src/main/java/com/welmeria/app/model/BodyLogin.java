/*
 * Gson request body shared by three account calls. It is built in one step from the e-mail,
 * password, language and push token, and every field is fixed once constructed.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the e-mail login, registration and forgot-password calls.
 */
public class BodyLogin {

    @SerializedName("email")
    private String email;

    @SerializedName("password")
    private String password;

    @SerializedName("language")
    private String language;

    @SerializedName("pushToken")
    private String pushToken;

    public BodyLogin(String email, String password, String language, String pushToken) {
        this.email = email;
        this.password = password;
        this.language = language;
        this.pushToken = pushToken;
    }
}
