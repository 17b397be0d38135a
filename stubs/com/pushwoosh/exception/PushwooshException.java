// Stand-in for the Pushwoosh push SDK (com.pushwoosh): error reported by an SDK call (not served /
// service unreachable).
package com.pushwoosh.exception;

public class PushwooshException extends Exception {

    public PushwooshException(String message) {
        super(message);
    }
}
