/*
 * Drives the friends screen that opens from the popup on my videos. Its tabs are the list, online
 * friends and suggestions, then one tab per friend list, each holding only that list's members.
 * Tapping a friend opens that friend's videos in a new MyActivity. A search shows local name
 * matches, then a row with no name, then the global user search.
 */
package com.vk.video;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FriendsTest extends AppTest {

    /**
     * Each call goes through my videos and the popup anew, so a second call yields a fresh
     * MyFriends rather than the one already open.
     */
    MyFriends open() throws Exception {
        MyActivity my = myVideos();
        popup(my, R.id.videoFriends);
        return next(MyFriends.class);
    }

    @Test
    public void friendsListTheirVideos() throws Exception {
        MyFriends friends = open();
        assertEquals(Arrays.asList("СПИСОК", "ОНЛАЙН", "РЕКОМЕНДАЦИИ", "Работа", "Семья"), tabs(friends));
        assertEquals(Arrays.asList("Мария Смирнова", "Алексей Козлов", "Ольга Новикова"), column(rows(friends, 0), "name"));
        assertEquals(Arrays.asList("Мария Смирнова", "Алексей Козлов"), column(rows(friends, 1), "name"));
        assertEquals(Arrays.asList("Дмитрий Соколов"), column(rows(friends, 2), "name"));
        assertEquals(Arrays.asList("Алексей Козлов", "Ольга Новикова"), column(rows(friends, 3), "name"));
        assertEquals(Arrays.asList("Мария Смирнова"), column(rows(friends, 4), "name"));
        // Refreshing one friend list leaves the rest of the cached friends in place
        refresh(friends, 4);
        // A freshly opened screen still shows all three friends on the list tab after tab 4 was
        // refreshed.
        assertEquals(Arrays.asList("Мария Смирнова", "Алексей Козлов", "Ольга Новикова"), column(rows(open(), 0), "name"));

        tap(friends, 0, 1);
        MyActivity alexey = next(MyActivity.class);
        // The title keeps two leading spaces, and the assertion must match them exactly.
        assertEquals("  Алексей Козлов", "" + alexey.getSupportActionBar().getTitle());
        // The first one has no downloadable files
        assertEquals(Arrays.asList("Запись стрима", "Обзор нового смартфона", "Лекция о космосе"), column(rows(alexey, 0), "title"));
    }

    @Test
    public void friendsAreSearchedByNameThenGlobally() throws Exception {
        MyFriends friends = open();
        tabs(friends);
        // ова matches Смирнова and Новикова locally. The nameless row after them parts them from
        // the global results, which also bring Анна Морозова.
        SearchTest.search(friends, "ова");
        assertEquals(Arrays.asList("Мария Смирнова", "Ольга Новикова", null, "Мария Смирнова", "Ольга Новикова", "Анна Морозова"),
                column(rows(friends, 0), "name"));
    }
}
