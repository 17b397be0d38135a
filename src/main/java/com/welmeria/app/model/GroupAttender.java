/*
 * Gson model of one group membership. It records who the member is and which group, plus
 * per-member flags for visibility, map display, admin and system roles and chat.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * A member of a group, or a pending invitation: then user is null and email holds the invited
 * address.
 */
public class GroupAttender {

    @SerializedName("hash")
    private String hash;

    /**
     * Check this for null before use; a pending invitation carries only the email.
     */
    @SerializedName("user")
    private User user;

    @SerializedName("email")
    private String email;

    @SerializedName("group")
    private Group group;

    /**
     * Gson leaves each boolean flag false when its key is missing from the reply.
     */
    @SerializedName("visible")
    private boolean visible;

    @SerializedName("showMap")
    private boolean showMap;

    /**
     * The JSON keys isAdmin and isSystem are mapped to the fields admin and system, so the getters
     * read as isAdmin() and isSystem().
     */
    @SerializedName("isAdmin")
    private boolean admin;

    @SerializedName("isSystem")
    private boolean system;

    @SerializedName("chat")
    private boolean chat;

    public String getHash() {
        return hash;
    }

    public User getUser() {
        return user;
    }

    public String getEmail() {
        return email;
    }

    public Group getGroup() {
        return group;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isShowMap() {
        return showMap;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isSystem() {
        return system;
    }

    public boolean isChat() {
        return chat;
    }
}
