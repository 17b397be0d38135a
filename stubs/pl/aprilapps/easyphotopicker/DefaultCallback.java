// Stand-in for the EasyImage photo picker library (pl.aprilapps.easyphotopicker): receives the
// files of the picked images from EasyImage.handleActivityResult (not served).
package pl.aprilapps.easyphotopicker;

import java.io.File;
import java.util.List;

/**
 * Unlike EasyImage's own DefaultCallback, this one has no onImagePickerError or onCanceled
 * callbacks.
 */
public abstract class DefaultCallback {

    /**
     * @param imageFiles copies of the picked images in the app's cache dir
     * @param type       the value given when the picker was opened
     */
    public abstract void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type);
}
