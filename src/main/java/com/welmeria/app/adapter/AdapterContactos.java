/*
 * Lists email contacts as checkable rows and keeps the user's picks in a map keyed by contact id,
 * which outlives cursor swaps and re-filtering. Each filter constraint runs a contacts-provider
 * query, bindView reads the map to set each row's check, and toggleItem flips an entry. Callers
 * read the picks through getSelection.
 */
package com.welmeria.app.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.welmeria.app.R;
import com.welmeria.app.model.Contacto;

import java.util.HashMap;
import java.util.Map;

public class AdapterContactos extends SimpleCursorAdapter implements Filterable {

    /**
     * Index 1 is the display name because the queries below put _ID at index 0 and DISPLAY_NAME at
     * index 1.
     */
    private static final int COLUMN_DISPLAY_NAME = 1;

    private ContentResolver mContent;
    /**
     * Selected contacts by id; a present key means the row is checked.
     */
    private Map<Long, Contacto> mIds = new HashMap<>();

    public static final String[] CONTACT_PROJECTION = new String[]{

            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Email.DATA
    };


    public AdapterContactos(Context context, Cursor c) {
        // DISPLAY_NAME is bound to check_filter and Email.DATA to mail.
        super(context, R.layout.row_invite_contact, c, CONTACT_PROJECTION,
                new int[]{R.id.check_filter,
                        R.id.mail}, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        mContent = context.getContentResolver();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        Contacto contacto = Contacto.fromCursor(cursor);
        CheckedTextView checkedTextView =
                view.findViewById(R.id.check_filter);
        // The check state comes from the selection map, not from the view, so recycled rows show
        // the right state for the contact they now hold.
        checkedTextView.setChecked(mIds.get(contacto.getId()) != null);
    }

    @Override
    public Contacto getItem(int position) {
        Cursor cursor = (Cursor) super.getItem(position);
        return Contacto.fromCursor(cursor);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // An empty constraint lists every email row, sorted by email type ascending, ignoring
        // case.
        if (constraint.length() == 0) {
            return mContent.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Email._ID,
                            ContactsContract.Data.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Email.DATA},
                    null, null,
                    ContactsContract.CommonDataKinds.Email.TYPE
                            + " COLLATE NOCASE ASC");
        }

        // A filter provider set by the caller takes precedence over the built-in email search.
        FilterQueryProvider filter = getFilterQueryProvider();
        if (filter != null) {
            return filter.runQuery(constraint);
        }

        // Search for email contacts matching the specified constraint
        Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
                Uri.encode(constraint.toString()));
        // The constraint is URI-encoded into the provider's email filter path, so spaces or
        // slashes in it stay inside one path segment.
        return mContent.query(uri, new String[]{ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.DATA}, null, null, null);
    }

    @Override
    public String convertToString(Cursor cursor) {
        // Gives the display name as the text for a row, for example the one a filter reports for a
        // picked result.
        return cursor.getString(COLUMN_DISPLAY_NAME);
    }

    /**
     * Serves to delete or add id to HashMap.
     *
     * @return bool for checkbox
     */
    public boolean toggleItem(long id, Contacto contacto) {
        // Calling it twice with the same id returns true, then false, leaving the id unselected;
        // the row must be rebound for bindView to show the new state.
        Contacto selected = mIds.get(id);
        if (selected != null) {
            mIds.remove(id);
            return false;
        } else {
            mIds.put(id, contacto);
            return true;
        }
    }

    /**
     * Returns the live map, not a copy, so changes made through it change which rows show as
     * checked.
     */
    public Map<Long, Contacto> getSelection() {
        return mIds;
    }
}
