/*
 * Checked exception that pairs a message and an optional cause with an integer action code naming
 * the failed step, so callers can tell encryption, decryption and key generation errors apart
 * through getAction.
 */
package com.welmelio.storagemanager.security;

/**
 * Exception class for errors raised by security operations ;
 * 
 */
public class StorageSecurityException extends Exception {

    /**
     * Action code to use for encryption errors ;
     * 
     */
    public static final int ACTION_ENCRYPT = 0;

    /**
     * Action code to use for decryption errors ;
     * 
     */
    public static final int ACTION_DECRYPT = 1;

    /**
     * Action code to use for key generation errors ;
     * 
     */
    public static final int ACTION_GENERATE_KEY = 2;

    /**
     * Serial id
     * 
     */
    private static final long serialVersionUID = -4283944833626516439L;

    /**
     * Holds one of the ACTION_ constants; the constructors store any int without checking it.
     */
    private int               mAction;

    /**
     * @param string
     * @param act
     */
    public StorageSecurityException(String string, int act) {

        // Delegates with a null cause, for errors detected by the code itself rather than caught
        // from a library.
        this(string, null, act);
    }

    /**
     * @param string
     * @param e
     * @param act
     */
    public StorageSecurityException(String string, Throwable e, int act) {

        super(string, e);
        mAction = act;
    }

    /**
     * @return the mAction
     */
    public int getAction() {

        return mAction;
    }

}
