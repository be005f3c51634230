/*
 * Covers the signed-in user's own videos screen. The first open loads its tabs from the API: list,
 * wall, videos with me, then one per album. A later open with the server stopped must show the
 * same rows from what the first one stored. It also checks that a user id saved as text still
 * counts as the owner, that dialogs attach to the right screen after another owner's screen is
 * gone, and that pull to refresh replaces kept rows with the API's current ones.
 */
package com.vk.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.ContextWrapper;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MyVideosTest extends AppTest {
    /**
     * Titles on the list tab, in server order; SearchTest and this class compare against it.
     */
    static final List<String> MINE = Arrays.asList("Поездка на Байкал", "Горы Алтая летом", "День рождения Маши",
            "Кот играет с мячом", "Рыбалка на Волге", "Закат на море");

    MyActivity open() {
        return Robolectric.buildActivity(MyActivity.class).setup().get();
    }

    @Test
    public void myVideosComeFromTheApiThenFromTheCache() throws Exception {
        signIn();
        MyActivity my = open();
        assertEquals(Arrays.asList("СПИСОК", "СТЕНА", "СО МНОЙ", "Праздники", "Путешествия"), tabs(my));
        assertEquals(MINE, column(rows(my, 0), "title"));
        assertEquals(Arrays.asList("Путешествие по Грузии", "Поездка на Байкал"), column(rows(my, 1), "title"));
        assertEquals(Arrays.asList("Концерт в парке Горького", "Обзор нового смартфона"), column(rows(my, 2), "title"));
        assertEquals(Arrays.asList("День рождения Маши"), column(rows(my, 3), "title"));
        assertEquals(Arrays.asList("Поездка на Байкал", "Горы Алтая летом"), column(rows(my, 4), "title"));

        // Stopping the server makes every later API call fail, so all the second screen shows must
        // come from what the first one kept.
        server.stop();
        MyActivity cached = open();
        assertEquals(Arrays.asList("СПИСОК", "СТЕНА", "СО МНОЙ", "Праздники", "Путешествия"), tabs(cached));
        assertEquals(MINE, column(rows(cached, 0), "title"));
        assertEquals(Arrays.asList("Путешествие по Грузии", "Поездка на Байкал"), column(rows(cached, 1), "title"));
        assertEquals(Arrays.asList("Поездка на Байкал", "Горы Алтая летом"), column(rows(cached, 4), "title"));
    }

    @Test
    public void anIdStoredAsTextStillNamesTheOwner() throws Exception {
        // The id is saved as the string "11" rather than the int that sign-in writes, so the
        // screen must read either form.
        share.edit().putString("token", "sample-token").putString("user", "11").commit();
        MyActivity my = open();
        assertEquals(MINE, column(rows(my, 0), "title"));
        tap(my, 0, 0);
        // Удалить as the second action shows the video is taken as the viewer's own; another
        // owner's video offers Добавить there.
        assertEquals("Удалить", VideoActionsTest.items(dialog("Поездка на Байкал")).get(1));
        popup(my, R.id.videoFriends);
        assertEquals(Arrays.asList("Мария Смирнова", "Алексей Козлов", "Ольга Новикова"),
                column(rows(next(MyFriends.class), 0), "name"));
    }

    @Test
    public void backFromAnotherOwnersVideosTheirDialogsOpenOnTheFirstScreen() throws Exception {
        signIn();
        // This screen is paused, not destroyed, while a MyActivity for user 12 is built, loaded
        // and destroyed. After resuming, the tap on row 3 must show its dialog on this screen, not
        // on the gone one.
        ActivityController<MyActivity> mine = Robolectric.buildActivity(MyActivity.class).setup();
        rows(mine.get(), 0);
        mine.pause();
        ActivityController<MyActivity> maria = Robolectric.buildActivity(MyActivity.class, new Intent(app, MyActivity.class)
                .putExtra("user", 12).putExtra("title", "Мария Смирнова").putExtra("icon", server.url() + "image.png")).setup();
        rows(maria.get(), 0);
        maria.pause().stop().destroy();
        mine.resume();
        tap(mine.get(), 0, 3);
        // The dialog's context wraps the activity that showed it, so its base context names that
        // screen.
        assertSame(mine.get(), ((ContextWrapper) dialog("Кот играет с мячом").getContext()).getBaseContext());
    }

    @Test
    public void pullToRefreshReloadsFromTheApi() throws Exception {
        signIn();
        assertEquals(MINE, column(rows(open(), 0), "title"));
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("owner_id", "11"));
        params.add(new BasicNameValuePair("video_id", "104"));
        // Deletes video 104 of owner 11, Кот играет с мячом (row 3), straight through the API,
        // behind the app's back.
        new VK(app).api("video.delete", params);

        MyActivity my = open();
        // A fresh screen still lists all six titles, so it shows what was kept, not a new API
        // answer.
        assertEquals(MINE, column(rows(my, 0), "title"));
        // Refreshing asks the API again, so the list drops row 3 and five titles remain.
        refresh(my, 0);
        assertEquals(Arrays.asList("Поездка на Байкал", "Горы Алтая летом", "День рождения Маши", "Рыбалка на Волге",
                "Закат на море"),
                column(rows(my, 0), "title"));
    }
}
