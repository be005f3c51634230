/*
 * Feeds links into the "Скачать по ссылке" dialog of my videos and checks where each form leads. A
 * video link opens that video's actions dialog, and a wall link opens the post's videos in
 * MyImVideo. A screen name of a community or a person, with or without the site prefix, opens
 * their videos in MyActivity. An empty field opens nothing and only shows a toast.
 */
package com.vk.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LinkTest extends AppTest {

    /**
     * Types the link, confirms, and then runs the main looper's queue, so the click's work is done
     * before the caller checks the result.
     */
    static void link(MyActivity my, String link) throws Exception {
        popup(my, R.id.videoLink);
        AlertDialog dialog = dialog("Скачать по ссылке");
        ((EditText) dialog.findViewById(R.id.editText)).setText(link);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachFormOfLinkReachesItsScreen() throws Exception {
        MyActivity my = myVideos();

        // Owner 12, video 201: the dialog offers Добавить, not Удалить, because the video is not
        // the viewer's own.
        link(my, "https://vk.com/video12_201");
        assertEquals(Arrays.asList("Посмотреть", "Добавить", "Скачать"), VideoActionsTest.items(dialog("Концерт в парке Горького")));

        link(my, "https://vk.com/wall11_8");
        MyImVideo post = next(MyImVideo.class);
        assertEquals("  Запись со стены", "" + post.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Путешествие по Грузии"), column(rows(post, 0), "title"));

        link(my, "https://vk.com/koty.club");
        // A screen name needs a server reply before any screen starts, so the test waits here; for
        // the two links above it reads the screen at once.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        MyActivity club = next(MyActivity.class);
        assertEquals("  Клуб любителей котов", "" + club.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Смешные коты: лучшая подборка"), column(rows(club, 0), "title"));

        link(my, "maria.smirnova");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(Arrays.asList("Концерт в парке Горького"), column(rows(next(MyActivity.class), 0), "title"));
    }

    @Test
    public void anEmptyLinkIsAskedFor() throws Exception {
        MyActivity my = myVideos();
        link(my, "");
        assertEquals("Заполните поле", toast());
    }
}
