/*
 * Gson request body for posting a chat message. Both fields are set once in the constructor and
 * serialized as "text" and "media".
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a chat message: its text and the hash of an uploaded image ("" for text only). A null
 * text is left out.
 */
public class BodyCreateMessage {

    @SerializedName("text")
    private String text;

    @SerializedName("media")
    private String media;

    public BodyCreateMessage(String text, String media) {
        this.text = text;
        this.media = media;
    }
}
