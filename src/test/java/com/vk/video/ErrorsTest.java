/*
 * Starts MyActivity with a stored token whose first API call fails and checks where that leads. A
 * validation error that carries a redirect saves the URL under "tourl" and loads it in MyLogin's
 * web page, while any other error opens the MyVK sign-in.
 */
package com.vk.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ErrorsTest extends AppTest {

    @Test
    public void anErrorWithARedirectOpensItInMyLogin() throws Exception {
        share.edit().putString("token", "check-token").putInt("user", 11).commit();
        Robolectric.buildActivity(MyActivity.class).setup();
        // The next screen starts only after the API reply arrives, so the test polls until a start
        // has been queued.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        String validation = server.url() + "validate?token=check-token";
        assertEquals(validation, share.getString("tourl", ""));
        assertEquals(validation, shadowOf(SignInTest.page(next(MyLogin.class))).getLastLoadedUrl());
    }

    @Test
    public void anyOtherErrorOpensTheSignIn() throws Exception {
        share.edit().putString("token", "expired-token").putInt("user", 11).commit();
        Robolectric.buildActivity(MyActivity.class).setup();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        next(MyVK.class);
    }
}
