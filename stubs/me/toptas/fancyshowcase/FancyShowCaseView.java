// Stand-in for the FancyShowCase library (me.toptas.fancyshowcase): one tutorial step, an overlay
// over the activity's decor view that dims the screen, leaves the focused view clear with a ring
// around it, shows a title and an optional custom layout, and goes away on a tap (not served).
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FancyShowCaseView extends FrameLayout {

    private final Activity mActivity;
    private final View mFocusView;
    private final FocusShape mShape;
    private final Path mPath = new Path();
    private final Paint mDimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mPadding;

    /**
     * @param focusView    view to mark, or null for none
     * @param customLayout layout shown under the title, or 0 for none
     * @param listener     told about the inflated custom layout; may be null
     */
    public FancyShowCaseView(Activity activity, String title, View focusView, FocusShape shape,
                             int customLayout, OnViewInflateListener listener) {
        // The library builds each step through FancyShowCaseView.Builder; this public constructor
        // stands in for that builder.
        super(activity);
        mActivity = activity;
        mFocusView = focusView;
        mShape = shape == null ? FocusShape.CIRCLE : shape;
        mPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        setWillNotDraw(false);
        mDimPaint.setColor(Color.argb(0xCC, 0, 0, 0));
        mRingPaint.setColor(Color.WHITE);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mPadding / 2);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (mPadding * 3);
        content.setPadding(pad, pad, pad, pad);
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setGravity(Gravity.CENTER);
        content.addView(titleView);
        if (customLayout != 0) {
            View custom = LayoutInflater.from(activity).inflate(customLayout, content, false);
            content.addView(custom);
            if (listener != null) {
                listener.onViewInflated(custom);
            }
        }
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeView();
            }
        });
    }

    /**
     * Adds the overlay on top of the activity's content.
     */
    public void show() {
        // The overlay is added at once here, without the enter animation that the library plays by
        // default.
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void removeView() {
        // Removal is immediate here, with no exit animation before the view leaves its parent.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPath.reset();
        if (mFocusView != null && mFocusView.getWidth() > 0) {
            int[] target = new int[2];
            int[] own = new int[2];
            mFocusView.getLocationInWindow(target);
            getLocationInWindow(own);
            float left = target[0] - own[0];
            float top = target[1] - own[1];
            float width = mFocusView.getWidth();
            float height = mFocusView.getHeight();
            if (mShape == FocusShape.CIRCLE) {
                mPath.addCircle(left + width / 2, top + height / 2,
                        Math.max(width, height) / 2 + mPadding, Path.Direction.CW);
            } else {
                mPath.addRoundRect(new RectF(left - mPadding, top - mPadding,
                        left + width + mPadding, top + height + mPadding), mPadding * 2,
                        mPadding * 2, Path.Direction.CW);
            }
        }
        // Inverse fill: everything but the focus area is dimmed.
        mPath.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(mPath, mDimPaint);
        if (!mPath.isEmpty()) {
            mPath.setFillType(Path.FillType.WINDING);
            canvas.drawPath(mPath, mRingPaint);
        }
    }
}
