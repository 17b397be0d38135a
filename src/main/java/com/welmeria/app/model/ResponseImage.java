/*
 * Gson model of an image upload reply: the file hash, an "original" string and a nested Thumbnails
 * object, each null when its key is absent.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

public class ResponseImage {

    /**
     * Hash of the uploaded file.
     */
    @SerializedName("hash")
    private String hash;

    @SerializedName("original")
    private String original;

    /**
     * Parsed as a nested Thumbnails object rather than a string, unlike original.
     */
    @SerializedName("thumbnails")
    private Thumbnails thumbnails;

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public Thumbnails getThumbnails() {
        return thumbnails;
    }

    public void setThumbnails(Thumbnails thumbnails) {
        this.thumbnails = thumbnails;
    }

    public String getOriginal() {
        return original;
    }

    public void setOriginal(String original) {
        this.original = original;
    }
}
