/*
 * Reuses MyVK's WebView and token capture, but opens the URL stored as "tourl" instead of the
 * authorize page.
 */
package com.vk.video;

/**
 * Re-authorisation: the validation page that an API error named ("tourl"), with the same redirect
 * handling as the sign-in.
 */
public class MyLogin extends MyVK {
    @Override
    protected String page() {
        return getSharedPreferences("app", MODE_PRIVATE).getString("tourl", "");
    }
}
