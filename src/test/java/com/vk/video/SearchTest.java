package com.vk.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchTest extends AppTest {

    static void search(ActionBarActivity activity, String q) {
        shadowOf(activity).clickMenuItem(R.id.show_search);
        ((EditText) activity.getSupportActionBar().getCustomView().findViewById(R.id.search_top)).setText(q);
    }

    @Test
    public void searchFiltersByTitleAndAppendsTheGlobalSearch() throws Exception {
        MyActivity my = myVideos();
        search(my, "кот");
        assertEquals(Arrays.asList("Кот играет с мячом", null, "Смешные коты: лучшая подборка"), column(rows(my, 0), "title"));
        assertEquals("1", rows(my, 0).get(1).get("id"));

        shadowOf(my).clickMenuItem(R.id.show_search);
        assertEquals(MyVideosTest.MINE, column(rows(my, 0), "title"));
    }

    @Test
    public void manyLocalMatchesNeedNoGlobalSearch() throws Exception {
        MyActivity my = myVideos();
        search(my, "а");
        assertEquals(MyVideosTest.MINE, column(rows(my, 0), "title"));
    }

    @Test
    public void dialogsAreSearchedByName() throws Exception {
        signIn();
        MyDialogs dialogs = Robolectric.buildActivity(MyDialogs.class,
                new Intent(app, MyDialogs.class).putExtra("type", "dialogs")).setup().get();
        rows(dialogs, 0);
        search(dialogs, "ова");
        assertEquals(Arrays.asList("im", "im", "title", "search", "search"), column(rows(dialogs, 0), "view"));
        assertEquals(Arrays.asList("Мария Смирнова", "Ольга Новикова", null, "Мария Смирнова", "Ольга Новикова"),
                column(rows(dialogs, 0), "name"));
    }
}
