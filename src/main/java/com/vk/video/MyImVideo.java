/*
 * Shows one list of videos for a dialog or a wall post, with the title and icon taken from the
 * intent extras and a banner ad at the bottom of the main layout. Its pager holds a single page
 * whose arguments translate the extras: "im" picks Video type 1000 or 5000, "user" is passed on,
 * and the extra "type" becomes the album argument. The page loads through Video and hands a tapped
 * row's owner_id and id to LoadVideo. The ad view follows the activity's lifecycle through
 * onPause, onResume and onDestroy.
 */
package com.vk.video;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The videos sent in a dialog (Video type 1000, "type" 0 for a chat) or, with "im" false, attached
 * to a wall post (type 5000, "type" is the post id). A tapped video opens LoadVideo.
 */
public class MyImVideo extends ActionBarActivity {
    private AdView adView;
    /**
     * Kept in a field because Picasso holds targets only weakly; a local target could be collected
     * before the icon arrives.
     */
    private Target icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);
        final Bundle getInfo = getIntent().getExtras();
        final ActionBar actionBar = getSupportActionBar();
        // The two leading spaces are part of the title, and tests compare it literally.
        actionBar.setTitle("  " + getInfo.getString("title"));
        icon = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                actionBar.setIcon(new BitmapDrawable(getResources(), bitmap));
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // The load is asynchronous, and only onBitmapLoaded changes the action bar.
        Picasso.with(this).load(getInfo.getString("icon")).error(R.drawable.ic_launcher).into(icon);

        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.BANNER);
        ((LinearLayout) findViewById(R.id.mainLayout)).addView(adView);
        adView.loadAd(new AdRequest.Builder().build());

        ((ViewPager) findViewById(R.id.pager)).setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                // For example, a dialog opened without "im" gives type 1000, and im false gives
                // 5000.
                args.putInt("type", getInfo.getBoolean("im", true) ? 1000 : 5000);
                args.putInt("user", getInfo.getInt("user"));
                // The intent's "type" (0 for a chat, the post id for a wall) reaches Video as its
                // album argument.
                args.putInt("album", getInfo.getInt("type"));
                Fragment page = new PlaceholderFragment();
                page.setArguments(args);
                return page;
            }

            @Override
            public int getCount() {
                // There is one page only, so getItem is always called with position 0 and ignores
                // it.
                return 1;
            }
        });
    }

    @Override
    public void onPause() {
        // The ad is paused before super and resumed after super, so it runs only while the
        // activity is in the foreground.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    public void onDestroy() {
        // Destroyed before super so the ad's resources go with the activity.
        adView.destroy();
        super.onDestroy();
    }

    public static class PlaceholderFragment extends ListPage implements Video.OnLoadListener {
        @Override
        void load(boolean internet) {
            Bundle get = getArguments();
            new Video(get.getInt("type"), get.getInt("user"), get.getInt("album"), "", internet, this, getActivity()).execute();
        }

        @Override
        public void onLoad(Video.SetView adapter, ArrayList<HashMap<String, String>> items) {
            show(adapter, items);
        }

        @Override
        void open(HashMap<String, String> item) {
            // owner_id and id are the strings in the row map that Video built.
            new LoadVideo(getActivity()).execute(item.get("owner_id"), item.get("id"));
        }
    }
}
