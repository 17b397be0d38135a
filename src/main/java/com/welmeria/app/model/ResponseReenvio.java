package com.welmeria.app.model;

/**
 * Reply to the resend and delete calls; nothing of it is read.
 */
public class ResponseReenvio {
}
