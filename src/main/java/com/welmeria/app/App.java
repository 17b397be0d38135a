/*
 * Sets up process-wide services at startup and applies a stored language before the app's context
 * is used. Android calls attachBaseContext before onCreate, so the localized context is already in
 * place when onCreate starts the debugging bridge, the image loader and Common.
 */
package com.welmeria.app;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.welmeria.app.util.Common;
import com.welmeria.app.util.LocalHelper;
import com.facebook.stetho.Stetho;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Locale;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        Stetho.initializeWithDefaults(this);

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisc()
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        // The shared ImageLoader instance needs this init before any component displays images
        // through it.
        ImageLoader.getInstance().init(config);

        Common.initialize(getApplicationContext());


        Log.d("PACKAGE",getApplicationContext().getPackageName());
    }

    @Override
    protected void attachBaseContext(Context base) {
        Locale lang;
        String langString = LocalHelper.getLanguage(base);
        // Matching uses contains and checks en before pt, so en-US gives en, pt-BR gives pt, and
        // anything else falls back to es.
        if(langString.contains("en")){
            lang = new Locale("en");
        }else if(langString.contains("pt")) {
            lang = new Locale("pt");
        }else{
            lang = new Locale("es");
        }

        // Wrap base context by LocalHelper to update language configuration
        base = LocalHelper.onAttach(base, lang.getLanguage());
        super.attachBaseContext(base);
    }
}
