/*
 * String constants for the REST API: a base URL set at run time and fixed paths joined to it.
 */
package com.welmeria.app.util;

/**
 * Paths of the REST API, relative to the base URL. URL is the base URL chosen from R.array.urls,
 * set by UrlPreferences.initializeBaseUrl.
 */
public class ConnectionConstants {

    /**
     * Not final, and null until set; the paths below only make sense appended to it.
     */
    public static String URL;

    public static final String CREAR_API = "apikeys/";
    public static final String REGISTER = "users/";
    public static final String LOGIN = "account/login";
    public static final String FORGOT = "account/forgotPassword";

    /**
     * The user hash is appended to it.
     */
    public static final String UPDATE = "users/";

    /**
     * Appended to the base URL as Retrofit's base URL, so it ends with "/".
     */
    public static final String IMAGE = "media/";
}
