/*
 * Checks the dialogs screen opened from MyActivity's popup: the names and last-message texts from
 * the sample data, and that tapping a dialog opens MyImVideo with that dialog's videos. A chat is
 * checked separately, for the extras it passes.
 */
package com.vk.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DialogsTest extends AppTest {

    MyDialogs open() throws Exception {
        MyActivity my = myVideos();
        // R.id.videoDialog is the popup item that starts MyDialogs.
        popup(my, R.id.videoDialog);
        return next(MyDialogs.class);
    }

    @Test
    public void dialogsShowTheirLastMessageAndOpenTheVideosSentInThem() throws Exception {
        MyDialogs dialogs = open();
        assertEquals(Arrays.asList("Поход на выходных", "Мария Смирнова", "Алексей Козлов", "Ольга Новикова"),
                column(rows(dialogs, 0), "name"));
        assertEquals(Arrays.asList("Документ", "Фото", "Пересланное сообщения", "Красная площадь, Москва"),
                column(rows(dialogs, 0), "text"));

        tap(dialogs, 0, 1);
        MyImVideo maria = next(MyImVideo.class);
        // The title keeps the two leading spaces that MyImVideo adds.
        assertEquals("  Диалог: Мария Смирнова", "" + maria.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Поездка на Байкал"), column(rows(maria, 0), "title"));
    }

    @Test
    public void aChatIsAskedForByItsChatId() throws Exception {
        MyDialogs dialogs = open();
        tap(dialogs, 0, 0);
        Intent chat = org.robolectric.Shadows.shadowOf(app).peekNextStartedActivity();
        // A chat is passed with type 0 and no "im" extra, so MyImVideo uses its default of true
        // and asks Video for type 1000.
        assertEquals(0, chat.getIntExtra("type", -1));
        assertFalse(chat.hasExtra("im"));
        // next consumes the intent that was only peeked at above.
        assertEquals(Arrays.asList("Лекция о космосе"), column(rows(next(MyImVideo.class), 0), "title"));
    }
}
