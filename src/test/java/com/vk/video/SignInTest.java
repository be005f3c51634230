/*
 * Covers the OAuth sign-in. MyVK and MyLogin each show a WebView, and the test plays the web
 * page's part by handing its client the redirect to blank.html with the result in the fragment. A
 * token there is stored with the user id and opens my videos; an error fragment stores nothing and
 * leaves the sign-in open.
 */
package com.vk.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends AppTest {

    /**
     * Assumes the web view is the first child of the content view; a screen laid out otherwise
     * would make the cast fail.
     */
    static WebView page(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The sign-in page's part: it goes to the redirect URL.
     */
    static void redirect(Activity activity, String fragment) {
        WebView web = page(activity);
        // Only onPageStarted is called, with no favicon, so the screens must act on the redirect
        // as soon as its page starts.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://oauth.vk.com/blank.html#" + fragment, null);
    }

    @Test
    public void signInStoresTheTokenAndOpensMyVideos() throws Exception {
        Activity start = Robolectric.buildActivity(MyActivity.class).setup().get();
        // With no token stored, MyActivity finishes at once and hands over to MyVK.
        assertTrue(start.isFinishing());
        MyVK vk = next(MyVK.class);
        assertTrue(shadowOf(page(vk)).getLastLoadedUrl().startsWith("https://oauth.vk.com/authorize?"));

        redirect(vk, "access_token=sample-token&expires_in=0&user_id=11");

        assertEquals("sample-token", share.getString("token", ""));
        // user_id arrives as text in the fragment but must be stored as the int 11.
        assertEquals(11, share.getInt("user", 0));
        assertTrue(vk.isFinishing());
        assertFalse(rows(next(MyActivity.class), 0).isEmpty());
    }

    @Test
    public void reAuthorisationLoadsTheValidationPageAndStoresTheNewToken() throws Exception {
        String validation = server.url() + "validate?token=check-token";
        // MyLogin loads whatever URL is saved under "tourl", the key that ErrorsTest sees written
        // after a validation error.
        share.edit().putString("tourl", validation).commit();
        MyLogin login = Robolectric.buildActivity(MyLogin.class).setup().get();
        assertEquals(validation, shadowOf(page(login)).getLastLoadedUrl());

        redirect(login, "access_token=sample-token&expires_in=0&user_id=11");

        assertEquals("sample-token", share.getString("token", ""));
        assertEquals(11, share.getInt("user", 0));
        next(MyActivity.class);
    }

    @Test
    public void aRefusedSignInStoresNothing() {
        MyVK vk = Robolectric.buildActivity(MyVK.class).setup().get();
        redirect(vk, "error=access_denied&error_reason=user_denied");
        assertFalse(share.contains("token"));
        assertFalse(vk.isFinishing());
        // Nothing is started, so the user stays on the sign-in page.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
