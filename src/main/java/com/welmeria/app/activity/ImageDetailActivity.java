/*
 * Loads one image from a URL extra into a full-screen view.
 */
package com.welmeria.app.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welmeria.app.R;

/**
 * Shows the image of the extra "urlImage" over the whole screen. The chat also passes the
 * author's hash ("storageUserHash") and the message's hash ("extraHash").
 */
public class ImageDetailActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);

        // Only "urlImage" is read; any other extras passed in are ignored here.
        Glide.with(this).load(getIntent().getStringExtra("urlImage"))
                .into((ImageView) findViewById(R.id.image_detail));
    }
}
