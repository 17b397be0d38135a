/*
 * Packs a file's absolute path and four crop numbers into the extras CropImageActivity reads, then
 * starts it for a result from either an activity or a fragment. Both overloads share getIntent and
 * the request code.
 */
package com.welmeria.app.util.CustomCropertino;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * Starts the crop step (CropImageActivity) for an image file. The result comes back under
 * REQUEST_CROP_PHOTO: RESULT_OK with the cropped file's URI string as the intent's action.
 */
public class Croperino {

    /**
     * The caller's onActivityResult must match this code; any other request using 3 in the same
     * screen would receive the crop's result too.
     */
    public static final int REQUEST_CROP_PHOTO = 3;

    /**
     * aspectX:aspectY is the shape of the crop (0 keeps the whole image); outputX x outputY the
     * size of the result (0 keeps the cropped pixels). The crop frame is fixed, so scalable has
     * no effect.
     */
    public static void runCropImage(File file, Activity activity, boolean scalable, int aspectX,
                                    int aspectY, int outputX, int outputY) {
        activity.startActivityForResult(getIntent(activity, file, aspectX, aspectY, outputX, outputY),
                REQUEST_CROP_PHOTO);
    }

    public static void runCropImage(File file, Fragment fragment, boolean scalable, int aspectX,
                                    int aspectY, int outputX, int outputY) {
        // Started through the fragment, so the result comes to the fragment's onActivityResult;
        // the fragment's context builds the intent.
        fragment.startActivityForResult(getIntent(fragment.getContext(), file, aspectX, aspectY,
                outputX, outputY), REQUEST_CROP_PHOTO);
    }

    private static Intent getIntent(Context context, File file, int aspectX, int aspectY,
                                    int outputX, int outputY) {
        Intent intent = new Intent(context, CropImageActivity.class);
        // The absolute path, since the crop step decodes the image from a path.
        intent.putExtra(CropImageActivity.EXTRA_PATH, file.getAbsolutePath());
        intent.putExtra(CropImageActivity.EXTRA_ASPECT_X, aspectX);
        intent.putExtra(CropImageActivity.EXTRA_ASPECT_Y, aspectY);
        intent.putExtra(CropImageActivity.EXTRA_OUTPUT_X, outputX);
        intent.putExtra(CropImageActivity.EXTRA_OUTPUT_Y, outputY);
        return intent;
    }
}
