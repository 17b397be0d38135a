/*
 * Provides stateless static helpers for screens. The one shown builds a send intent from whichever
 * parts are given, wraps it in a system chooser and starts it from the passed context.
 */
package com.framework.library.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Small helpers shared by the screens.
 */
public class Functions {

    /**
     * Shares text through an ACTION_SEND chooser. With type "message/rfc822" only mail apps are
     * offered. Null or empty values are left out of the intent. When the chooser cannot be
     * started, errorMessage is shown in a toast.
     *
     * @param emails       recipients (EXTRA_EMAIL)
     * @param cc           copy recipients (EXTRA_CC)
     * @param chooserTitle title of the chooser
     */
    public static void intentShare(Context context, String type, String[] emails, String[] cc,
                                   String subject, String text, String chooserTitle, String errorMessage) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        // The recipient arrays are added whenever they are non-null, even if empty; only subject
        // and text are checked for emptiness.
        if (emails != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, emails);
        }
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, cc);
        }
        if (subject != null && !subject.isEmpty()) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (text != null && !text.isEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // The chooser makes the system list the matching apps each time, instead of going straight
        // to a default app.
        Intent chooser = Intent.createChooser(intent, chooserTitle);
        // If no installed app can take the type, startActivity throws ActivityNotFoundException;
        // catching it keeps the screen alive and shows errorMessage instead.
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }
}
