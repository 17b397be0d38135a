/*
 * Gson reply wrapper whose "data" array becomes the message list; the list is null when the reply
 * has no "data".
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Messages of a group, under "data".
 */
public class ResponseChat {

    @SerializedName("data")
    private ArrayList<Message> messages;

    public ArrayList<Message> getMessages() {
        return messages;
    }
}
