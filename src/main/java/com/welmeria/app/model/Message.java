/*
 * Gson model of one chat message. Every field has a getter and a setter except imageUrl, which has
 * only a setter, so a message can be read from a reply or filled in locally.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A chat message. It is kept in storage and passed in intents, so it and its fields' classes are
 * Serializable.
 */
public class Message implements Serializable {

    @SerializedName("hash")
    private String hash;

    @SerializedName("regDate")
    private String regDate;

    @SerializedName("text")
    private String text;

    /**
     * The attached image, null for a text-only message.
     */
    @SerializedName("media")
    private Media media;

    /**
     * Because Message is Serializable, the User it holds must also be Serializable for the message
     * to be stored or put in an intent.
     */
    @SerializedName("user")
    private User user;

    @SerializedName("imageUrl")
    private String imageUrl;

    /**
     * The group is typed as GroupMenu here, unlike Poi and GroupAttender, which use Group.
     */
    @SerializedName("group")
    private GroupMenu group;

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getRegDate() {
        return regDate;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns null for a text-only message, so check it before reading getOriginal or
     * getThumbnails.
     */
    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public GroupMenu getGroup() {
        return group;
    }

    public void setGroup(GroupMenu group) {
        this.group = group;
    }
}
