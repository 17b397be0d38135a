/*
 * Gson model of a visibility record between two users. It holds user and visibleTo as nested User
 * objects, plus a registration date, the visible flag and a hash. Missing keys leave the matching
 * field null.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

public class ResponseVisibility {

    @SerializedName("user")
    private User user;

    @SerializedName("visibleTo")
    private User visibleTo;

    @SerializedName("regDate")
    private String regDate;

    /**
     * Stored as a String, not a boolean, so callers compare text; BodyVisibilityGroup, by
     * contrast, sends its flag as a boolean.
     */
    @SerializedName("visible")
    private String visible;

    @SerializedName("hash")
    private String hash;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getVisibleTo() {
        return visibleTo;
    }

    public void setVisibleTo(User visibleTo) {
        this.visibleTo = visibleTo;
    }

    public String getRegDate() {
        return regDate;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
