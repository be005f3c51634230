package com.vk.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.ActionBar;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): opens the app as a user would, with the API stand-in server on 127.0.0.1,
 * signs in with the sample token, saves each screen under target/screens and prints what it shows.
 * Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        Activity first = Robolectric.buildActivity(MyActivity.class).setup().get();
        System.out.println("MyActivity: no token, " + (first.isFinishing() ? "opens the sign-in" : "stays"));
        MyVK vk = next(MyVK.class);
        shot(vk, "1-sign-in");
        System.out.println("MyVK: " + shadowOf(SignInTest.page(vk)).getLastLoadedUrl());
        SignInTest.redirect(vk, "access_token=sample-token&expires_in=0&user_id=11");

        MyActivity my = next(MyActivity.class);
        ActionBar bar = my.getSupportActionBar();
        waitFor(() -> bar.getTabCount() > 0);
        System.out.println("MyActivity: " + bar.getTitle());
        for (int i = bar.getTabCount() - 1; i >= 0; i--) {
            System.out.println("Tab " + bar.getTabAt(i).getText() + ":");
            for (String title : column(rows(my, i), "title")) System.out.println("  " + title);
        }
        shot(my, "2-my-videos");
    }

    static void shot(Activity activity, String name) throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved target/screens/" + name + ".png");
    }
}
