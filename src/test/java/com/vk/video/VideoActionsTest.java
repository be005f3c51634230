/*
 * Checks the actions dialog that opens when a video is tapped. An own video offers watch, delete
 * and download, another's offers add, and an external one explains why it cannot be downloaded.
 * Watching passes through a second list to the WebView player screen. Deleting shows a toast and
 * takes effect on reload, and adding goes through the server's captcha until the key matches.
 */
package com.vk.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class VideoActionsTest extends AppTest {

    static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<String>();
        // The items come as CharSequence; joining each with "" turns it into a String, so the
        // lists compare equal to string lists.
        for (CharSequence item : shadowOf(dialog).getItems()) items.add("" + item);
        return items;
    }

    @Test
    public void aVideoOfMineCanBeWatchedAndDeleted() throws Exception {
        MyActivity my = myVideos();
        tap(my, 0, 3);
        AlertDialog actions = dialog("Кот играет с мячом");
        assertEquals(Arrays.asList("Посмотреть", "Удалить", "Скачать"), items(actions));
        // Посмотреть opens a second list, whose item 1 leads to the player screen.
        shadowOf(actions).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent player = shadowOf(app).peekNextStartedActivity();
        // 11_104 is owner 11 and video 104, on the server's player path.
        assertEquals(server.url() + "player/11_104", player.getStringExtra("url"));
        // WebView here is the app's own screen class of that name; the view page() returns is
        // Android's WebView, hence the full name.
        android.webkit.WebView web = SignInTest.page(next(WebView.class));
        assertEquals(server.url() + "player/11_104", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        tap(my, 0, 3);
        shadowOf(dialog("Кот играет с мячом")).clickOnItem(1);
        assertEquals("Удаленно (Обновите список)", toast());
        // A screen built after the delete already leaves Кот играет с мячом out: five titles
        // instead of six.
        MyActivity reloaded = Robolectric.buildActivity(MyActivity.class).setup().get();
        assertEquals(Arrays.asList("Поездка на Байкал", "Горы Алтая летом", "День рождения Маши", "Рыбалка на Волге",
                "Закат на море"), column(rows(reloaded, 0), "title"));
    }

    /**
     * Waits until the newest dialog is a different one holding the captcha field, so an earlier
     * dialog is never mistaken for the next captcha.
     */
    static AlertDialog captcha(AlertDialog previous) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.captchaText) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void addingAsksTheCaptchaUntilItsKeyIsRight() throws Exception {
        MyActivity my = myVideos();
        // Tab 2, row 0 is Концерт в парке Горького, a video the viewer does not own, so Добавить
        // is item 1.
        tap(my, 2, 0);
        AlertDialog actions = dialog("Концерт в парке Горького");
        assertEquals("Добавить", items(actions).get(1));
        shadowOf(actions).clickOnItem(1);

        AlertDialog first = captcha(actions);
        ((EditText) first.findViewById(R.id.captchaText)).setText("abc");
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog second = captcha(first);
        assertNotSame(first, second);
        ((EditText) second.findViewById(R.id.captchaText)).setText("k7p");
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals("Добавленно", toast());
        // Both images are fetched before the server stops, so that no retry outlives the test
        waitFor(() -> first.findViewById(R.id.captchaLoad).getVisibility() == View.GONE
                && second.findViewById(R.id.captchaLoad).getVisibility() == View.GONE);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("owner_id", "11"));
        // Asks video.get for owner 11 directly. ApiServer lists a user's added videos among their
        // own, so the added title must appear.
        assertTrue(new VK(app).api("video.get", params).toString().contains("Концерт в парке Горького"));
    }

    @Test
    public void anExternalVideoExplainsWhyItCannotBeDownloaded() throws Exception {
        signIn();
        // Opens MyImVideo straight from an intent for user 7 and type 0, then takes the first
        // video of that chat.
        MyImVideo chat = Robolectric.buildActivity(MyImVideo.class, new Intent(app, MyImVideo.class)
                .putExtra("user", 7).putExtra("type", 0).putExtra("title", "Диалог: Поход на выходных")).setup().get();
        tap(chat, 0, 0);
        AlertDialog actions = dialog("Лекция о космосе");
        assertEquals(Arrays.asList("Посмотреть", "Добавить", "Почему нельзя скачать?"), items(actions));
        shadowOf(actions).clickOnItem(2);
        // The explanation must end by naming the server that hosts the video.
        assertTrue(("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).endsWith("на сервере video-host.example"));
    }
}
