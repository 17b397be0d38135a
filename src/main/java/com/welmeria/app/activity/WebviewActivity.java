/*
 * Shows a web page in a WebView under a toolbar; both the URL and the title come from the
 * launching intent's extras. The up arrow simply closes the screen.
 */
package com.welmeria.app.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.welmeria.app.R;

/**
 * Shows the page of the extra "url" under a toolbar titled with the extra "extraTitle".
 */
public class WebviewActivity extends AbstractActivity {

    Toolbar mToolbar;
    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        mToolbar = findViewById(R.id.appbar);
        setSupportActionBar(mToolbar);
        // The up arrow is turned on here, and its tap is handled by the navigation listener below
        // rather than by parent-activity navigation.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("extraTitle"));
        // Tapping the navigation icon finishes this activity and returns to whatever screen
        // started it.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mWebView = findViewById(R.id.webview);
        // Links stay inside this WebView instead of opening the browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra("url"));
    }
}
