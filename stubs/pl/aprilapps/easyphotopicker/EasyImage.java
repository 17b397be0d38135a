// Stand-in for the EasyImage photo picker library (pl.aprilapps.easyphotopicker): opens a chooser
// of the apps that pick an image and copies the picked image into the app's cache dir (not
// served).
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

public class EasyImage {

    private static final int REQ_PICK_PICTURE = 9066;

    /**
     * The type given to the last openChooserWithGallery, handed back with the picked images.
     */
    private static int sType;

    public enum ImageSource {
        GALLERY
    }

    /**
     * The chooser here lists only apps that return an image, while EasyImage's chooser also offers
     * camera capture.
     */
    public static void openChooserWithGallery(Activity activity, String chooserTitle, int type) {
        sType = type;
        activity.startActivityForResult(pickIntent(chooserTitle), REQ_PICK_PICTURE);
    }

    public static void openChooserWithGallery(Fragment fragment, String chooserTitle, int type) {
        sType = type;
        fragment.startActivityForResult(pickIntent(chooserTitle), REQ_PICK_PICTURE);
    }

    private static Intent pickIntent(String chooserTitle) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        return Intent.createChooser(pick, chooserTitle);
    }

    /**
     * Handles the result of the chooser: the picked content (content or file URI) is copied into
     * a file of the app's cache dir, which goes to the callback. Results of other requests, and
     * cancelled picks, are ignored.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data,
                                            Activity activity, DefaultCallback callback) {
        // A cancelled pick returns silently here, whereas EasyImage reports it through the
        // callback's onCanceled.
        if (requestCode != REQ_PICK_PICTURE || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        try {
            File file = copyToCache(activity, data.getData());
            callback.onImagesPicked(Collections.singletonList(file), ImageSource.GALLERY, sType);
        } catch (IOException e) {
            // Read failures are only logged here, while EasyImage passes them to the callback's
            // onImagePickerError.
            Log.e("EasyImage", "Could not read the picked image " + data.getData(), e);
        }
    }

    private static File copyToCache(Context context, Uri uri) throws IOException {
        File file = new File(context.getCacheDir(), "EasyImage_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
        return file;
    }
}
