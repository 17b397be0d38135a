/*
 * Builds every row eagerly when an adapter is set, so the number of children always equals the
 * adapter's count, plus one when there is a title. Each row gets its own click and long-click
 * listeners that capture its index and forward to the single listener field. Nothing watches the
 * adapter afterwards, so setAdapter must be called again after the data changes.
 */
package com.framework.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A vertical list that grows with its content: every row of the adapter is added as a child, one
 * under another, below the adapter's title view. Unlike a ListView it can sit inside a ScrollView.
 * A tap on a row is reported as onItemTap; a long press toggles the row's selected state and is
 * reported as onItemSelected.
 */
public class LinearGrowingView extends LinearLayout {

    /**
     * Kept only for getAdapter. Rows are built once in setAdapter and are not refreshed when the
     * adapter's data changes.
     */
    private LinearGrowingViewAdapter<?> mAdapter;
    /**
     * Read when a click happens, not when rows are built, so a listener set after setAdapter still
     * gets events for the existing rows.
     */
    private OnItemStateChangeListener mListener;

    public LinearGrowingView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public LinearGrowingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Replaces every row with the ones of the given adapter.
     */
    public void setAdapter(LinearGrowingViewAdapter<?> adapter) {
        mAdapter = adapter;
        // Clearing comes before the null check, so setAdapter(null) leaves the view empty.
        removeAllViews();
        if (adapter == null) {
            return;
        }
        // The title is added first, so it is child 0 and row position p sits at child p + 1.
        // Without a title, row p is child p.
        View title = adapter.getTitleView(this);
        if (title != null) {
            addView(title);
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            // A final copy is needed because the anonymous listeners capture the index; each row
            // keeps its own value.
            final int position = i;
            View row = adapter.getView(position, this);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onItemTap(LinearGrowingView.this, v, position);
                    }
                }
            });
            row.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The selection flips even when no listener is set. The listener is called
                    // after the flip, so it receives the new state: a first long press gives true,
                    // a second gives false.
                    v.setSelected(!v.isSelected());
                    if (mListener != null) {
                        mListener.onItemSelected(LinearGrowingView.this, v, position, v.isSelected());
                    }
                    // Returning true consumes the long press, so the row's click listener does not
                    // also fire and report a tap.
                    return true;
                }
            });
            addView(row);
        }
    }

    public LinearGrowingViewAdapter<?> getAdapter() {
        return mAdapter;
    }

    public void setOnItemStateChangedListener(OnItemStateChangeListener listener) {
        mListener = listener;
    }

    public interface LinearGrowingViewAdapter<T> {
        int getCount();

        /**
         * @return the row for the item at index; parent is the LinearGrowingView
         */
        View getView(int index, ViewGroup parent);

        /**
         * @return a view shown above the rows, or null for none
         */
        View getTitleView(ViewGroup parent);

        T getItemAtPosition(int index);
    }

    public interface OnItemStateChangeListener {
        void onItemTap(LinearGrowingView view, View child, int position);

        void onItemSelected(LinearGrowingView view, View child, int position, boolean selected);
    }
}
