/*
 * Request body for updating the user's own profile. It is filled through setters and serialized by
 * Gson under the keys below.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the own-user update. Only the fields that were set are sent.
 */
public class BodyActualizar {

    /**
     * Register2Activity sets username, gender, birthday and avatar; it does not set password.
     */
    @SerializedName("username")
    private String userName;

    @SerializedName("password")
    private String password;

    @SerializedName("gender")
    private String gender;

    @SerializedName("birthday")
    private String birthday;

    /**
     * Hash of an uploaded image.
     */
    @SerializedName("avatar")
    private String avatar;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Register2Activity passes "male" or "female", or does not call this when no gender is
     * checked.
     */
    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
