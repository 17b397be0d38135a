/*
 * Checks that WebviewActivity puts extraTitle in the action bar and loads the url extra into its
 * WebView.
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WebviewActivityTest extends WelmeriaTestBase {

    @Test
    public void showsThePageUnderItsTitle() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class)
                .putExtra("url", "https://www.appsite.example/termsofuse.html")
                .putExtra("extraTitle", "Terms of use");
        WebviewActivity screen = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();

        assertEquals("Terms of use", screen.getSupportActionBar().getTitle().toString());
        WebView web = screen.findViewById(R.id.webview);
        // The Robolectric shadow records the URL handed to the WebView, so the check needs no
        // network fetch.
        assertEquals("https://www.appsite.example/termsofuse.html", shadowOf(web).getLastLoadedUrl());
    }
}
