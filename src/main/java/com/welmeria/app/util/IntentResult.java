/*
 * Immutable holder of scanned text; its package-private constructor leaves creation to this
 * package, as IntentIntegrator does.
 */
package com.welmeria.app.util;

/**
 * Result of a barcode scan: the text read from the code.
 */
public class IntentResult {

    private final String mContents;

    IntentResult(String contents) {
        mContents = contents;
    }

    public String getContents() {
        return mContents;
    }
}
