/*
 * Validates only e-mail fields: every other input type, and any empty field, passes.
 */
package com.framework.library.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Patterns;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An optional field that knows whether its content is acceptable. An empty field is always
 * acceptable; when the input type is an e-mail address (android:inputType="textEmailAddress")
 * any text must be a valid address.
 */
public class QEditText extends AppCompatEditText {

    public QEditText(Context context) {
        super(context);
    }

    public QEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isRightFilled() {
        // A null Editable is treated as empty text and therefore passes.
        String text = getText() == null ? "" : getText().toString();
        if (text.isEmpty()) {
            return true;
        }
        // The input type packs a class and a variation into separate bit ranges, so each is masked
        // out before comparing. For textEmailAddress the class is TYPE_CLASS_TEXT and the
        // variation is TYPE_TEXT_VARIATION_EMAIL_ADDRESS.
        int variation = getInputType() & InputType.TYPE_MASK_VARIATION;
        // The class must be checked too, because variation bits mean different things in other
        // classes such as numbers.
        if ((getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
                && (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)) {
            // matches() needs the whole text to be an address, and the text is not trimmed, so a
            // trailing space fails.
            return Patterns.EMAIL_ADDRESS.matcher(text).matches();
        }
        return true;
    }
}
