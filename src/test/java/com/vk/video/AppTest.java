/*
 * Base for the Robolectric tests. Before each test it starts ApiServer with the sample data and
 * points the "api" preference at it, and it stops the server afterwards. The helpers drive the app
 * the way a user would: sign in by writing the token, build screens from started intents, wait for
 * pager pages to finish loading, tap rows, pick popup menu items, pull to refresh, and read
 * dialogs and toasts. Loaders run on background threads, so waitFor keeps idling the main looper
 * and sleeping until a condition holds.
 */
package com.vk.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import apistub.ApiServer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs each test against the API stand-in server on 127.0.0.1 with the sample data, with the
 * app's "api" setting pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ApiServer server;
    Application app;
    SharedPreferences share;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer(new File("stubs/api/data.json"));
        app = RuntimeEnvironment.getApplication();
        share = app.getSharedPreferences("app", 0);
        // VK appends the method name to this value, so it has to end with the slash.
        share.edit().putString("api", server.url() + "method/").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void signIn() {
        // Writes the same two keys MyVK stores after sign-in, without going through the WebView.
        share.edit().putString("token", "sample-token").putInt("user", 11).commit();
    }

    /**
     * Signs in and opens MyActivity with its tabs.
     */
    MyActivity myVideos() throws Exception {
        signIn();
        MyActivity my = Robolectric.buildActivity(MyActivity.class).setup().get();
        // tabs waits until the action bar has at least one tab, so the activity returned is ready
        // for popups and rows.
        tabs(my);
        return my;
    }

    /**
     * Runs the main looper, with background tasks running on their own threads, until done.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Allows fifteen seconds in all. Each round runs 50 ms of looper time, then sleeps 20 ms
        // of real time so background threads can move on.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // idleFor advances the paused looper clock and runs due posts, which is where results
            // posted from background threads are delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * The activity that the app started last, built and shown.
     */
    <T extends Activity> T next(Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each started activity can
        // be taken only once. peekNextStartedActivity reads it without removing it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The message shows the unexpected intent, or null when nothing was started.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected " + type.getSimpleName() + ", started " + intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The rows of a page of the activity's pager once its load has ended; none when it shows the
     * not-found text.
     */
    @SuppressWarnings("unchecked")
    static List<HashMap<String, String>> rows(Activity activity, int page) throws Exception {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Waits for the adapter and for enough pages, because the pager may get its adapter only
        // after a load.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > page);
        pager.setCurrentItem(page);
        View[] root = new View[1];
        waitFor(() -> {
            // instantiateItem returns the fragment already made for this position. Its view stays
            // null until that fragment has been created.
            root[0] = ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView();
            // ListPage hides the progress bar in show, so a gone bar means the first load has
            // ended.
            return root[0] != null && root[0].findViewById(R.id.progressBar).getVisibility() == View.GONE;
        });
        List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        ListView list = root[0].findViewById(R.id.audio);
        // A hidden list means the not-found text is shown, so the result is empty rather than
        // stale rows.
        if (list.getVisibility() != View.VISIBLE) return rows;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add((HashMap<String, String>) list.getAdapter().getItem(i));
        return rows;
    }

    /**
     * Taps a row of a page of the activity's pager.
     */
    static void tap(Activity activity, int page, int row) throws Exception {
        // Called only for its waiting, so the row exists before the click.
        rows(activity, page);
        ViewPager pager = activity.findViewById(R.id.pager);
        ListView list = ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView().findViewById(R.id.audio);
        // A null view works because ListPage's listener uses only the position.
        list.performItemClick(null, row, row);
    }

    /**
     * Picks an item of the action bar's popup menu.
     */
    static void popup(Activity activity, int item) {
        // Idles before and after each step so the work that the menu and popup post has run.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.show_menu);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest popup's content is taken to be a ListView of MenuItems.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == item) items.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pulls a page of the activity's pager to refresh it and waits for the reload.
     */
    static void refresh(Activity activity, int page) throws Exception {
        ViewPager pager = activity.findViewById(R.id.pager);
        SwipeRefreshLayout swipe = ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView().findViewById(R.id.swipe_container);
        // The listener has no getter, so it is read by reflection from the field mListener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Set to true first, so waitFor can see show clear it through setRefreshing(false).
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> !swipe.isRefreshing());
    }

    /**
     * Returns the tab texts once at least one tab exists.
     */
    static List<String> tabs(ActionBarActivity activity) throws Exception {
        ActionBar bar = activity.getSupportActionBar();
        waitFor(() -> bar.getTabCount() > 0);
        List<String> titles = new ArrayList<String>();
        // Concatenating with "" turns a null text into "null" instead of throwing.
        for (int i = 0; i < bar.getTabCount(); i++) titles.add("" + bar.getTabAt(i).getText());
        return titles;
    }

    /**
     * The alert dialog shown last, once it is there.
     */
    static AlertDialog dialog(String title) throws Exception {
        // Matches the title as well as the dialog's presence, so an older dialog does not satisfy
        // the wait.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String toast() throws Exception {
        // Waits for any toast, so an earlier toast in the same test would also satisfy it.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * One value of each row, such as their titles.
     */
    static List<String> column(List<HashMap<String, String>> rows, String key) {
        List<String> values = new ArrayList<String>();
        // A missing key adds null, which keeps positions aligned with the rows.
        for (HashMap<String, String> row : rows) values.add(row.get(key));
        return values;
    }
}
