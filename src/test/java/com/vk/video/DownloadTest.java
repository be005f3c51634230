/*
 * Follows a download from the action dialog to the DownLoad service and DownloadManager. choose
 * taps a video, picks the third action and a quality, and returns the service intent. The first
 * test runs the service with an https URL and checks the queued request's title, source and
 * /Video/ destination. It then sends the completion broadcast and checks that the notification
 * opens the file, and that a failure message posts nothing. The second test sets the folder in
 * MySettings and checks that two queued files both reach that folder at full size.
 */
package com.vk.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.preference.EditTextPreference;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

public class DownloadTest extends AppTest {

    /**
     * Picks a quality of a video in the action dialog; returns what it starts.
     */
    Intent choose(MyActivity my, int row, String title, int quality) throws Exception {
        tap(my, 0, row);
        // Item 2 of the action dialog opens the quality list.
        shadowOf(dialog(title)).clickOnItem(2);
        AlertDialog qualities = ShadowAlertDialog.getLatestAlertDialog();
        // The sample video offers 240 and 360, so quality 0 picks 240 and quality 1 picks 360.
        assertEquals(Arrays.asList("Расшерение 240", "Расшерение 360"), VideoActionsTest.items(qualities));
        shadowOf(qualities).clickOnItem(quality);
        // The choice starts DownLoad rather than an activity, and its intent is taken off
        // Robolectric's queue.
        return shadowOf(app).getNextStartedService();
    }

    Notification notification(String title, String text) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] found = new Notification[1];
        // Checks all posted notifications on every round because several may be posted; the last
        // match wins.
        waitFor(() -> {
            for (Notification posted : shadowOf(manager).getAllNotifications())
                if (title.equals("" + posted.extras.getCharSequence(Notification.EXTRA_TITLE))
                        && text.equals("" + posted.extras.getCharSequence(Notification.EXTRA_TEXT))) found[0] = posted;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void theChosenQualityGoesToDownloadManagerAndItsEndIsNotified() throws Exception {
        Intent start = choose(myVideos(), 3, "Кот играет с мячом", 0);
        // The file URL is served by the local server for the 240 choice.
        assertEquals(server.url() + "files/11_104_240.mp4", start.getStringExtra("url"));
        assertEquals("Кот играет с мячом.mp4", start.getStringExtra("title"));

        // Robolectric keeps public downloads to the standard folders, Android 10's rule for new
        // targets; this app targets 22, whose public /Video/ folder is made as on legacy storage.
        Field field = Environment.class.getDeclaredField("STANDARD_DIRECTORIES");
        field.setAccessible(true);
        String[] standard = (String[]) field.get(null);
        String kept = standard[0];
        // Index 0 is replaced only while the service starts and is restored in finally, so other
        // tests see the original list.
        standard[0] = "/Video/";
        // Only the copy given to the service uses https, and the checks below compare against this
        // value.
        String secure = start.getStringExtra("url").replace("http://", "https://");
        DownLoad service;
        try {
            // startCommand(0, 1) passes flags 0 and start id 1. get returns the service so its
            // handler can be used below.
            service = Robolectric.buildService(DownLoad.class, new Intent(start).putExtra("url", secure)).create().startCommand(0, 1).get();
        } finally {
            standard[0] = kept;
        }
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor queued = manager.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        assertEquals("Кот играет с мячом.mp4", "" + request.getTitle());
        assertEquals(secure, "" + request.getUri());
        // With no "dir" set, the file is saved under /Video/ with its server name.
        assertTrue(request.getDestination().getPath().endsWith("/Video/11_104_240.mp4"));

        // The completion broadcast carries the queued id, which leads to the notification checked
        // next.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Notification done = notification("Загруженно", "Кот играет с мячом.mp4");
        // getSavedIntent unwraps the PendingIntent to the VIEW intent, whose data is the
        // downloaded file.
        Intent view = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(request.getDestination(), view.getData());

        // A failed download ends with no local file: no notification, no crash
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the completion notification so the count below reflects only the message handled
        // next.
        notifications.cancelAll();
        Message failed = new Message();
        failed.getData().putString("title", "Кот играет с мячом.mp4");
        // The message holds only a title, and the handler runs directly on the test thread.
        service.mHandler.handleMessage(failed);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void refusedFilesAreQueuedAndSavedIntoTheFolderSetInSettings() throws Exception {
        // A folder under the app cache with a non-ASCII name, which has to survive as a path.
        File dir = new File(app.getCacheDir(), "Загрузки");
        MySettings settings = Robolectric.buildActivity(MySettings.class).setup().get();
        EditTextPreference folder = (EditTextPreference) settings.findPreference("dir");
        assertEquals(Environment.getExternalStorageDirectory() + "/Video/", "" + folder.getSummary());
        // Clicking row 0 opens the folder preference's edit dialog.
        settings.getListView().performItemClick(null, 0, 0);
        folder.getEditText().setText(dir.getPath());
        ((AlertDialog) folder.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the commit reaches the shared preferences that DownLoad reads.
        waitFor(() -> dir.getPath().equals(share.getString("dir", "")));
        assertEquals(dir.getPath(), "" + folder.getSummary());

        MyActivity my = myVideos();
        // Rows 3 and 5 give two different videos, at 360 and 240.
        Intent cat = choose(my, 3, "Кот играет с мячом", 1), sunset = choose(my, 5, "Закат на море", 0);
        DownLoad service = Robolectric.buildService(DownLoad.class).create().get();
        // Both starts go to the same service instance, with start ids 1 and 2.
        service.onStartCommand(cat, 0, 1);
        service.onStartCommand(sunset, 0, 2);
        notification("Очередь", "Заруженно 1 из 1");

        File first = new File(dir, "Кот играет с мячом.mp4");
        File second = new File(dir, "Закат на море.mp4");
        // Waiting on the second file covers the first, which is checked right after. Each sample
        // file is 65536 bytes in full.
        waitFor(() -> second.length() == 65536);
        assertEquals(65536, first.length());
        Notification done = notification("Загруженно", "Закат на море.mp4");
        // The done notification opens the second file by its file URI.
        assertEquals(Uri.fromFile(second), shadowOf(done.contentIntent).getSavedIntent().getData());
    }
}
