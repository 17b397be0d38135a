/*
 * Gson model of a push's custom data. Gson fills type, text and data from the JSON keys of those
 * names and leaves any absent one null, and the getters only hand the values back.
 */
package com.welmeria.app.push;

import com.google.gson.annotations.SerializedName;

/**
 * Custom data of a push: its type ("logout", "email_confirmed" or a chat message), a text and,
 * for a chat message, the message data.
 */
public class MyPushMessage {

    @SerializedName("type")
    private String type;

    @SerializedName("text")
    private String text;

    @SerializedName("data")
    private PushMessageData data;

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public PushMessageData getData() {
        return data;
    }
}
