/*
 * Runs the implicit OAuth flow in a WebView. It loads page(), watches each page start, and when
 * the redirect URL appears it reads the token and user id from the URL's fragment. Subclasses
 * change only the start page.
 */
package com.vk.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebViewClient;

/**
 * Sign-in: shows the API's OAuth page and, once it redirects to blank.html with a token, stores
 * "token" and "user" in the "app" preferences and opens MyActivity.
 */
public class MyVK extends Activity {
    static final String REDIRECT = "https://oauth.vk.com/blank.html";
    // The application id registered with the API goes here
    static final String CLIENT_ID = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.webkit.WebView web = new android.webkit.WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                // The token arrives after '#', which Uri does not parse as a query. Replacing it
                // with '?' turns blank.html#access_token=abc&user_id=11 into parameters that
                // getQueryParameter can read.
                if (url.startsWith(REDIRECT)) signIn(Uri.parse(url.replace('#', '?')));
            }
        });
        setContentView(web);
        web.loadUrl(page());
    }

    /**
     * The page to sign in on.
     */
    protected String page() {
        return "https://oauth.vk.com/authorize?client_id=" + CLIENT_ID + "&scope=video,wall,friends,messages,groups,offline"
                + "&redirect_uri=" + REDIRECT + "&display=mobile&response_type=token";
    }

    private void signIn(Uri answer) {
        String token = answer.getQueryParameter("access_token");
        // A redirect without a token, such as a denied request, stores nothing and leaves the page
        // shown.
        if (token == null) return;
        getSharedPreferences("app", MODE_PRIVATE).edit().putString("token", token)
                .putInt("user", Integer.parseInt(answer.getQueryParameter("user_id"))).commit();
        startActivity(new Intent(this, MyActivity.class));
        // finish takes the sign-in page off the back stack.
        finish();
    }
}
