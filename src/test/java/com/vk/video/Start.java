/*
 * Walks one user's path from the sign-in to a dialog's videos, reusing the other tests' helpers.
 * After each step it prints the rows the screen holds and renders its window into a PNG. Rendering
 * waits on shot(), which advances the main looper and sleeps in turns, so that work posted from
 * background loads lands before drawing. Each popup is opened from the same my videos screen.
 */
package com.vk.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): opens the app as a user would, with the API stand-in server on 127.0.0.1:
 * the sign-in with the sample token, my videos, a search, a video's actions, friends, communities,
 * dialogs and a dialog's videos. Saves each screen under target/screens and prints what it shows.
 * Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        Activity first = Robolectric.buildActivity(MyActivity.class).setup().get();
        System.out.println("MyActivity: no token, " + (first.isFinishing() ? "opens the sign-in" : "stays"));
        MyVK vk = next(MyVK.class);
        System.out.println("MyVK: " + shadowOf(SignInTest.page(vk)).getLastLoadedUrl());
        shot(vk.getWindow().getDecorView(), "1-sign-in");
        SignInTest.redirect(vk, "access_token=sample-token&expires_in=0&user_id=11");

        MyActivity my = next(MyActivity.class);
        show(my, "2-my-videos", "title");
        SearchTest.search(my, "кот");
        System.out.println("Search \"кот\":");
        show(my, 0, "title");
        shot(my.getWindow().getDecorView(), "3-search");
        shadowOf(my).clickMenuItem(R.id.show_search);
        shadowOf(my).clickMenuItem(R.id.show_search);

        tap(my, 0, 0);
        AlertDialog actions = dialog("Поездка на Байкал");
        System.out.println("Video dialog: " + VideoActionsTest.items(actions));
        shot(actions.getWindow().getDecorView(), "4-video");
        // Dismissing the actions dialog keeps it from covering the popup and the shots that
        // follow.
        actions.dismiss();

        popup(my, R.id.videoFriends);
        show(next(MyFriends.class), "5-friends", "name");
        popup(my, R.id.videoClubs);
        show(next(MyGroups.class), "6-communities", "name");
        popup(my, R.id.videoDialog);
        MyDialogs dialogs = next(MyDialogs.class);
        show(dialogs, "7-dialogs", "name");
        tap(dialogs, 0, 1);
        show(next(MyImVideo.class), "8-dialog-videos", "title");
    }

    /**
     * Prints the screen's title and each page's rows, and saves it showing its first page.
     */
    static void show(ActionBarActivity activity, String name, String key) throws Exception {
        System.out.println(activity.getClass().getSimpleName() + ": " + activity.getSupportActionBar().getTitle());
        // Only MyActivity and MyFriends are read tab by tab; other screens print page 0 alone. For
        // example, my videos with five tabs prints tabs 4 down to 0.
        int pages = activity instanceof MyActivity || activity instanceof MyFriends ? tabs(activity).size() : 1;
        // Pages are visited from the last to the first, ending on page 0, so the shot shows the
        // first page.
        for (int i = pages - 1; i >= 0; i--) {
            if (pages > 1) System.out.println("Tab " + activity.getSupportActionBar().getTabAt(i).getText() + ":");
            show(activity, i, key);
        }
        shot(activity.getWindow().getDecorView(), name);
    }

    static void show(Activity activity, int page, String key) throws Exception {
        for (HashMap<String, String> row : rows(activity, page))
            System.out.println("  " + (row.get(key) == null ? "— global search —" : row.get(key)) + (row.containsKey("text") ? ": " + row.get("text") : ""));
    }

    static void shot(View root, String name) throws Exception {
        // Ten rounds each advance the main looper by 100 ms, one second of looper time in all, and
        // sleep 50 ms of real time, so background loads and images can post their results.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // The view must already be laid out: a width or height of zero makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png");
        // PNG is lossless, so the quality argument 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved target/screens/" + name + ".png");
    }
}
