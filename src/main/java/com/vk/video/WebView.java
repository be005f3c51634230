/*
 * Loads the "url" extra in a JavaScript-enabled WebView that fills the activity.
 */
package com.vk.video;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebViewClient;

/**
 * The in-app player: the video's player page ("url") in a WebView.
 */
public class WebView extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.webkit.WebView web = new android.webkit.WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps navigation inside this view instead of handing links to a
        // browser.
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        web.loadUrl(getIntent().getStringExtra("url"));
    }
}
