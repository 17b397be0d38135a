/*
 * Maps each constant to its literal HTTP header name. name() still returns the Java constant name,
 * so only toString gives the header.
 */
package com.welmelio.connection.manager;

/**
 * Request headers set through HttpConnection.addRequestHeader. toString gives the header name.
 */
public enum HeadersProperties {
    ContentType("Content-Type"),
    Accept("Accept");

    private final String mName;

    HeadersProperties(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
