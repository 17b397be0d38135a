/*
 * Turns an onActivityResult call into an IntentResult only when it is this scanner's OK result
 * carrying text.
 */
package com.welmeria.app.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Reads the result of a barcode scanner started for REQUEST_CODE, which returns the text read in
 * the "SCAN_RESULT" extra.
 */
public class IntentIntegrator {

    /**
     * The scanner must be started with this request code; parseActivityResult ignores results
     * under any other code.
     */
    public static final int REQUEST_CODE = 0x0000c0de;

    /**
     * Returns null for another request code, a cancelled scan or a result without text.
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || intent == null) {
            return null;
        }
        String contents = intent.getStringExtra("SCAN_RESULT");
        return contents == null ? null : new IntentResult(contents);
    }
}
