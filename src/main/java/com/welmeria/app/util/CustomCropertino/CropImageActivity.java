/*
 * Decodes the file at EXTRA_PATH in onCreate, crops it once using the aspect and output extras,
 * shows the result and waits for one of two buttons. Confirm compresses that same bitmap into a
 * new cache-dir JPEG and puts its file URI in the result intent's action. Cancel, a failed write
 * or an undecodable file gives RESULT_CANCELED, and every path ends in finish.
 */
package com.welmeria.app.util.CustomCropertino;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.welmeria.app.R;
import com.welmeria.app.util.ScalingUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crop step started by Croperino: shows the image cut from its centre to the asked shape. Confirm
 * writes it as a JPEG in the cache dir and returns RESULT_OK with the file's URI string as the
 * intent's action; cancel, or an image that cannot be read, returns RESULT_CANCELED.
 */
public class CropImageActivity extends Activity implements View.OnClickListener {

    /**
     * Extra keys shared with Croperino, which fills them; package-private for that reason.
     */
    static final String EXTRA_PATH = "path";
    static final String EXTRA_ASPECT_X = "aspectX";
    static final String EXTRA_ASPECT_Y = "aspectY";
    static final String EXTRA_OUTPUT_X = "outputX";
    static final String EXTRA_OUTPUT_Y = "outputY";

    /**
     * Set in onCreate before the buttons get listeners, so onClick always has a bitmap to write.
     */
    private Bitmap mCropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image);

        Intent intent = getIntent();
        Bitmap source = BitmapFactory.decodeFile(intent.getStringExtra(EXTRA_PATH));
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // An absent extra reads as 0, which crop takes as "no shape" or "no size".
        mCropped = crop(source, intent.getIntExtra(EXTRA_ASPECT_X, 0), intent.getIntExtra(EXTRA_ASPECT_Y, 0),
                intent.getIntExtra(EXTRA_OUTPUT_X, 0), intent.getIntExtra(EXTRA_OUTPUT_Y, 0));

        ((ImageView) findViewById(R.id.crop_image)).setImageBitmap(mCropped);
        findViewById(R.id.crop_confirm).setOnClickListener(this);
        findViewById(R.id.crop_cancel).setOnClickListener(this);
    }

    /**
     * The largest centred part of the image with the shape aspectX:aspectY, scaled to
     * outputX x outputY when both are given.
     */
    private static Bitmap crop(Bitmap source, int aspectX, int aspectY, int outputX, int outputY) {
        int width = source.getWidth();
        int height = source.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            // Cross-multiplying compares width/height with aspectX/aspectY without division; e.g.
            // 4000x3000 at 1:1 gives 4000 > 3000, so width becomes 3000 and the crop is 3000x3000,
            // with integer division rounding down.
            if (width * aspectY > height * aspectX) {
                width = height * aspectX / aspectY;
            } else {
                height = width * aspectY / aspectX;
            }
        }
        // A given output size replaces the cropped one, and ScalingUtilities then cuts from the
        // centre again, so an output shape unlike the aspect wins; e.g. a 500x500 output of a
        // 4000x3000 image takes its centred 3000x3000 part.
        if (outputX > 0 && outputY > 0) {
            width = outputX;
            height = outputY;
        }
        // The max keeps both sides at least 1; e.g. a 2x1 image at 1:2 gives width 1*1/2 = 0,
        // raised to 1.
        return ScalingUtilities.createScaledBitmap(source, Math.max(1, width), Math.max(1, height),
                ScalingUtilities.ScalingLogic.CROP);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.crop_confirm) {
            // A timestamped name gives each confirm its own file in the cache dir.
            File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                mCropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                // The URI string is the result intent's action, not its data, so the reader takes
                // getAction().
                setResult(RESULT_OK, new Intent(Uri.fromFile(file).toString()));
            } catch (IOException e) {
                setResult(RESULT_CANCELED);
            }
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
