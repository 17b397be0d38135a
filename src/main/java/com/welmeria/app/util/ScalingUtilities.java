/*
 * One method maps a source rectangle onto a destination rectangle and draws with filtering; the
 * scaling logic only decides which part of the source is taken and what size the output is.
 */
package com.welmeria.app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Scales bitmaps keeping their aspect ratio.
 */
public class ScalingUtilities {

    /**
     * FIT: the whole image, as large as fits in the size asked (one side may come out shorter).
     * CROP: exactly the size asked, filled from the centre of the image; what sticks out is cut.
     */
    public enum ScalingLogic {
        FIT, CROP
    }

    public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight,
                                            ScalingLogic scalingLogic) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        // Aspects as floats, e.g. 400x200 gives 2.0.
        float srcAspect = (float) srcWidth / srcHeight;
        float dstAspect = (float) dstWidth / dstHeight;

        Rect srcRect = new Rect(0, 0, srcWidth, srcHeight);
        Rect dstRect = new Rect(0, 0, dstWidth, dstHeight);
        if (scalingLogic == ScalingLogic.CROP) {
            // The source is wider than the target shape, so its sides are trimmed; e.g. 400x200
            // into 100x100 keeps the centred 200x200, starting at left 100.
            if (srcAspect > dstAspect) {
                int width = Math.round(srcHeight * dstAspect);
                int left = (srcWidth - width) / 2;
                srcRect.set(left, 0, left + width, srcHeight);
            } else {
                int height = Math.round(srcWidth / dstAspect);
                int top = (srcHeight - height) / 2;
                srcRect.set(0, top, srcWidth, top + height);
            }
        } else if (srcAspect > dstAspect) {
            // FIT shrinks the short side: 400x200 into 100x100 gives a 100x50 bitmap; the max
            // keeps that side at least 1.
            dstRect.set(0, 0, dstWidth, Math.max(1, Math.round(dstWidth / srcAspect)));
        } else {
            dstRect.set(0, 0, Math.max(1, Math.round(dstHeight * srcAspect)), dstHeight);
        }

        Bitmap scaled = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
        // Bilinear filtering smooths the scaling.
        new Canvas(scaled).drawBitmap(src, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaled;
    }
}
