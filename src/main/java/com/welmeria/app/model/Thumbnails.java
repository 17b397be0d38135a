/*
 * Serializable Gson model of an image's scaled copies, held inside Media. Each URL is null when
 * that size is missing from the reply.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * URLs of the scaled copies of an uploaded image.
 */
public class Thumbnails implements Serializable {

    @SerializedName("medium")
    private String medium;

    @SerializedName("large")
    private String large;

    public String getMedium() {
        return medium;
    }

    public String getLarge() {
        return large;
    }
}
