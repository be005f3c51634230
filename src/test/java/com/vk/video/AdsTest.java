/*
 * Checks that every list screen, started with the same extras, has an AdView as the last child of
 * mainLayout.
 */
package com.vk.video;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import java.util.Arrays;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AdsTest extends AppTest {

    @Test
    public void everyListScreenEndsWithABanner() {
        signIn();
        // The extras are copied for each screen, and only the target class changes: user 11, type
        // 0 and an empty title.
        Intent extras = new Intent().putExtra("user", 11).putExtra("type", 0).putExtra("title", "");
        for (Class<? extends Activity> screen : Arrays.asList(MyActivity.class, MyFriends.class, MyGroups.class, MyDialogs.class, MyImVideo.class)) {
            ViewGroup main = Robolectric.buildActivity(screen, new Intent(extras).setClass(app, screen)).setup().get().findViewById(R.id.mainLayout);
            // The screen's simple name is the failure message, so a failure names the screen that
            // lacks the banner.
            assertTrue(screen.getSimpleName(), main.getChildAt(main.getChildCount() - 1) instanceof AdView);
        }
    }
}
