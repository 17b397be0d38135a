/*
 * Declares a single hook that takes the parsed data as any object and may return an object of any
 * other type.
 */
package com.welmelio.connection.manager;

/**
 * Turns the parsed data of a completed HttpConnection into what getResponse returns.
 */
public interface ConnectionDataFilter {

    Object filter(Object data);
}
