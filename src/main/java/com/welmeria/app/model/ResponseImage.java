package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

public class ResponseImage {

    /**
     * The key "hash" is read into file, so getFile returns the value sent as "hash".
     */
    @SerializedName("hash")
    private String file;

    @SerializedName("original")
    private String original;

    /**
     * A nested object, null when the key is absent.
     */
    @SerializedName("thumbnails")
    private Thumbnails thumbnails;

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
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
