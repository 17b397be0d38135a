/*
 * Base class for list adapters. It holds the context and the item list and answers count, item and
 * id from them, leaving getView to subclasses.
 */
package com.welmeria.app.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * BaseAdapter over a list; subclasses make the views. A null list shows no rows.
 */
public abstract class AbstractAdapter<T> extends BaseAdapter {

    private Context mContext;
    private List<T> mItems;

    public AbstractAdapter(Context context, List<T> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public T getItem(int position) {
        // Unlike getCount, this does not check for a null list. With a null list getCount reports
        // 0, so the list asks for no positions.
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so an item's id changes when items before it are added
        // or removed.
        return position;
    }

    public Context getContext() {
        return mContext;
    }
}
