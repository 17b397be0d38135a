/*
 * Walks through its steps with one counter. show builds and shows a FancyShowCaseView for the
 * current index, and a tap on it calls next, which removes that overlay, advances the index and
 * then either shows the following step or, after the last one, stores the tag. The Builder's lists
 * are read by index at show time, and each optional list may be shorter than titles. A new
 * instance starts at step 0, so leaving midway stores nothing and the tutorial starts over next
 * time.
 */
package com.welmeria.app.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import java.util.List;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;
import me.toptas.fancyshowcase.OnViewInflateListener;

/**
 * A tutorial of several steps shown one after another with FancyShowCaseView. Step i shows
 * titles[i] over focusOnMultiple[i] (null: no target) marked with focusShapes[i] (or the single
 * focusShape) and, when customViews[i] is not 0, that layout under the title. A tap on the overlay
 * moves to the next step. After the last one the tag is stored as true in Storage, the flag the
 * screens check before building the tutorial, so it is shown once per tag.
 */
public class CustomFancyShowcase {

    private final Builder mBuilder;
    /**
     * Index into titles of the step being shown; only next advances it.
     */
    private int mStep;
    /**
     * The overlay last built; removeView leaves it set, so getContainerView still returns it after
     * removal.
     */
    private FancyShowCaseView mCurrent;

    private CustomFancyShowcase(Builder builder) {
        mBuilder = builder;
    }

    /**
     * Shows the current step, unless every step is done or the tag is already stored.
     */
    public void show() {
        Builder b = mBuilder;
        // titles must be set. The stored-tag check runs before every step, so a tag stored
        // elsewhere stops a running tutorial at its next step.
        if (mStep >= b.titles.size()
                || (b.tag != null && Common.getStorage().getBoolean(b.tag, false))) {
            return;
        }
        // Lists shorter than titles fall back to no target, the single shape and no custom layout;
        // e.g. three titles and two focusShapes give the third step focusShape, which is CIRCLE
        // unless set.
        View target = b.views != null && mStep < b.views.size() ? b.views.get(mStep) : null;
        FocusShape shape = b.shapes != null && mStep < b.shapes.size() ? b.shapes.get(mStep) : b.shape;
        int layout = b.layouts != null && mStep < b.layouts.size() ? b.layouts.get(mStep) : 0;
        mCurrent = new FancyShowCaseView(b.activity, b.titles.get(mStep), target, shape, layout,
                b.inflateListener);
        mCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        // The enter animation starts after show, on the overlay itself.
        mCurrent.show();
        if (b.enterAnimation != null) {
            mCurrent.startAnimation(b.enterAnimation);
        }
    }

    private void next() {
        // Removed before the index moves, so the old overlay goes even when the next show returns
        // early on a stored tag.
        removeView();
        mStep++;
        if (mStep < mBuilder.titles.size()) {
            show();
        } else if (mBuilder.tag != null) {
            Common.getStorage().putBoolean(mBuilder.tag, true);
        }
    }

    /**
     * Takes the current step off the screen without moving on.
     */
    public void removeView() {
        final FancyShowCaseView current = mCurrent;
        if (current == null) {
            return;
        }
        // With an exit animation the overlay is removed only after its duration, while next goes
        // on to the following step at once.
        if (mBuilder.exitAnimation != null) {
            current.startAnimation(mBuilder.exitAnimation);
            current.postDelayed(new Runnable() {
                @Override
                public void run() {
                    current.removeView();
                }
            }, mBuilder.exitAnimation.getDuration());
        } else {
            current.removeView();
        }
    }

    /**
     * @return the overlay of the current step, or null before show()
     */
    public ViewGroup getContainerView() {
        return mCurrent;
    }

    public static class Builder {
        private final Activity activity;
        private List<String> titles;
        private List<View> views;
        private List<FocusShape> shapes;
        /**
         * Used for every step that focusShapes does not cover.
         */
        private FocusShape shape = FocusShape.CIRCLE;
        private List<Integer> layouts;
        private OnViewInflateListener inflateListener;
        private Animation enterAnimation;
        private Animation exitAnimation;
        /**
         * Null means no Storage flag: the tutorial is never skipped and its completion is not
         * recorded.
         */
        private String tag;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder titles(List<String> titles) {
            this.titles = titles;
            return this;
        }

        public Builder focusOnMultiple(List<View> views) {
            this.views = views;
            return this;
        }

        public Builder focusShapes(List<FocusShape> shapes) {
            this.shapes = shapes;
            return this;
        }

        /**
         * Shape for the steps that focusShapes does not cover.
         */
        public Builder focusShape(FocusShape shape) {
            this.shape = shape;
            return this;
        }

        public Builder customViews(List<Integer> layouts, OnViewInflateListener listener) {
            this.layouts = layouts;
            this.inflateListener = listener;
            return this;
        }

        public Builder enterAnimation(Animation animation) {
            this.enterAnimation = animation;
            return this;
        }

        public Builder exitAnimation(Animation animation) {
            this.exitAnimation = animation;
            return this;
        }

        /**
         * @param tag Storage key set to true once the last step is done
         */
        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public CustomFancyShowcase build() {
            return new CustomFancyShowcase(this);
        }
    }
}
