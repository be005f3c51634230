/*
 * Checks the communities screen, whose three tabs split pages, groups and events. Tapping a
 * community opens its videos in MyActivity under its name, with its albums as extra tabs. A search
 * shows local matches, a nameless separator row, then the global group search.
 */
package com.vk.video;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GroupsTest extends AppTest {

    @Test
    public void communitiesByTypeOpenTheirVideos() throws Exception {
        MyActivity my = myVideos();
        popup(my, R.id.videoClubs);
        MyGroups groups = next(MyGroups.class);
        assertEquals(Arrays.asList("СТРАНИЦЫ", "ГРУППЫ", "МЕРОПРИЯТИЯ"), tabs(groups));
        assertEquals(Arrays.asList("Кино и сериалы"), column(rows(groups, 0), "name"));
        assertEquals(Arrays.asList("Клуб любителей котов"), column(rows(groups, 1), "name"));
        assertEquals(Arrays.asList("Фестиваль «Джаз в саду»"), column(rows(groups, 2), "name"));

        // The first row of the first tab opens that community's videos. The usual three tabs come
        // first, then one per album, here Трейлеры.
        tap(groups, 0, 0);
        MyActivity cinema = next(MyActivity.class);
        assertEquals("  Кино и сериалы", "" + cinema.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("СПИСОК", "СТЕНА", "СО МНОЙ", "Трейлеры"), tabs(cinema));
        assertEquals(Arrays.asList("Трейлер: Путешествие к центру Земли"), column(rows(cinema, 0), "title"));
    }

    @Test
    public void communitiesAreSearchedByNameThenGlobally() throws Exception {
        signIn();
        // This screen is opened straight from an intent naming user 11, without going through my
        // videos.
        MyGroups groups = Robolectric.buildActivity(MyGroups.class,
                new android.content.Intent(app, MyGroups.class).putExtra("user", 11)).setup().get();
        tabs(groups);
        rows(groups, 1);
        SearchTest.search(groups, "кот");
        // кот matches one local community. After the nameless separator, the global search finds
        // the same club again.
        assertEquals(Arrays.asList("Клуб любителей котов", null, "Клуб любителей котов"), column(rows(groups, 1), "name"));
    }
}
