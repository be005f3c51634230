/*
 * Tests the search box in the action bar. Typing filters the loaded rows by title or name, and
 * when few match, a separator row with a null title and the results of a global search follow.
 * Tapping the search item again closes it and restores the full list.
 */
package com.vk.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.ActionBarActivity;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class SearchTest extends AppTest {

    /**
     * Opening the search item puts an EditText into the action bar's custom view. Setting its text
     * is enough to filter, with no submit.
     */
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
    public void aQueryTypedBeforeTheAlbumsArriveFiltersThePagesBuiltThen() throws Exception {
        signIn();
        List<Runnable> held = new ArrayList<Runnable>();
        // Every AsyncTask started during setup and the search is held instead of run, so the query
        // is typed before the albums arrive. The held tasks then run on the real pool.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        MyActivity my;
        try {
            my = Robolectric.buildActivity(MyActivity.class).setup().get();
            search(my, "кот");
        } finally {
            // Resetting in finally keeps later tests on the normal executor even if setup throws.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        for (Runnable albums : held) AsyncTask.THREAD_POOL_EXECUTOR.execute(albums);
        assertEquals(Arrays.asList("Кот играет с мячом", null, "Смешные коты: лучшая подборка"), column(rows(my, 0), "title"));
    }

    @Test
    public void manyLocalMatchesNeedNoGlobalSearch() throws Exception {
        MyActivity my = myVideos();
        // Every one of the six own titles contains а, so there are enough local matches that no
        // separator or global rows are added.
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
        // view tells the row kinds apart: two dialogs, the title row, then two global results.
        assertEquals(Arrays.asList("im", "im", "title", "search", "search"), column(rows(dialogs, 0), "view"));
        assertEquals(Arrays.asList("Мария Смирнова", "Ольга Новикова", null, "Мария Смирнова", "Ольга Новикова"),
                column(rows(dialogs, 0), "name"));
    }
}
