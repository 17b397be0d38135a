/*
 * Gson reply holding the new API key, read through getApiKey; it is null when "apiKey" is missing.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to the API key request.
 */
public class ResponseCrearApi {

    @SerializedName("apiKey")
    private String apiKey;

    public String getApiKey() {
        return apiKey;
    }
}
