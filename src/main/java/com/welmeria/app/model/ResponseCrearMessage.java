/*
 * Message reply that adds getImage as a second name for the inherited media field.
 */
package com.welmeria.app.model;

/**
 * Reply to sending a message: the stored message, whose image getImage returns.
 */
public class ResponseCrearMessage extends Message {

    public Media getImage() {
        return getMedia();
    }
}
