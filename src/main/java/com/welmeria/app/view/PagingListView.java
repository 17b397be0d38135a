/*
 * A ListView that can stop intercepting touches and, once scrolling stops, snaps the selection to
 * the first or last visible row.
 */
package com.welmeria.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

public class PagingListView extends ListView {

    /**
     * Starts true, so the list intercepts touches normally until setNeedScroll(false).
     */
    boolean needScroll = true;
    private String TAG = "CustomListView";

    public PagingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNeedScroll(boolean needScroll) {
        this.needScroll = needScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercept touch events only while scrolling is enabled
        return needScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        super.setOnScrollListener(onScrollListener);
    }

    /**
     * This class never calls it itself; the scroll-stop callback must come from outside.
     */
    public void onScrollStopped() {
        centralizeTheView();
    }

    public void onScrollStarted() {

    }

    private void centralizeTheView() {
        int height = getResources().getDisplayMetrics().heightPixels;
        int center = height / 2;
        int visibleFirstVisible = getFirstVisiblePosition();
        int visibleLastVisible = getLastVisiblePosition();

        Log.d(TAG, "visibleFirstVisible = " + visibleFirstVisible);
        Log.d(TAG, "visibleLastVisible = " + visibleLastVisible);

        // For any first position the index works out to 0. An even position gives -1, which is
        // clamped to 0, and an odd one gives 0, so the top child is always used.
        int index = (visibleFirstVisible % 2) - 1;
        index = index < 0 ? 0: index;
        final FrameLayout view = (FrameLayout) getChildAt(index);
        // Center is half the screen height, not the list's height. If the top child's bottom edge
        // lies below it, the first row is selected; otherwise the last.
        if (view.getBottom() > center) {
            Log.d(TAG, "First Item - " + visibleFirstVisible);
            setSelection(visibleFirstVisible);
        } else {
            Log.d(TAG, "Last Item - " + visibleLastVisible);
            setSelection(visibleLastVisible);
        }
    }
}
