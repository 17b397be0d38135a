/*
 * Gson model of an uploaded file. It is Serializable because Message, which is itself
 * Serializable, holds one as a field.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An uploaded file (avatar or chat image): its hash, the original URL and its thumbnails.
 */
public class Media implements Serializable {

    @SerializedName("hash")
    private String hash;

    @SerializedName("original")
    private String original;

    @SerializedName("thumbnails")
    private Thumbnails thumbnails;

    /**
     * This hash is the value that request bodies send back as avatar or media.
     */
    public String getHash() {
        return hash;
    }

    public String getOriginal() {
        return original;
    }

    public Thumbnails getThumbnails() {
        return thumbnails;
    }
}
