/*
 * Holder for one contact e-mail row. It is built only through fromCursor, from a cursor over the
 * contacts Email data.
 */
package com.welmeria.app.model;

import android.database.Cursor;
import android.provider.ContactsContract;

/**
 * An e-mail address from the phone's contacts, read from a row of an Email query.
 */
public class Contacto {

    private long id;

    private String email;

    /**
     * The cursor must hold the Email._ID and Email.DATA columns.
     */
    public static Contacto fromCursor(Cursor cursor) {
        Contacto contacto = new Contacto();
        // Values are read from the row the cursor currently points at. getColumnIndexOrThrow
        // throws IllegalArgumentException when a column is missing, so a cursor without _ID or
        // DATA fails here instead of reading the wrong column.
        contacto.id = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email._ID));
        contacto.email = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA));
        return contacto;
    }

    public long getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }
}
