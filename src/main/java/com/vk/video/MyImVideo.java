package com.vk.video;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
    private Target icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);
        final Bundle getInfo = getIntent().getExtras();
        final ActionBar actionBar = getSupportActionBar();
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
                args.putInt("type", getInfo.getBoolean("im", true) ? 1000 : 5000);
                args.putInt("user", getInfo.getInt("user"));
                args.putInt("album", getInfo.getInt("type"));
                Fragment page = new PlaceholderFragment();
                page.setArguments(args);
                return page;
            }

            @Override
            public int getCount() {
                return 1;
            }
        });
    }

    @Override
    public void onPause() {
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
        adView.destroy();
        super.onDestroy();
    }

    public static class PlaceholderFragment extends Fragment implements Video.OnLoadListener {
        ListView listView;
        TextView textView;
        ProgressBar progressBar;
        SwipeRefreshLayout swipeLayout;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_my, container, false);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            listView = (ListView) rootView.findViewById(R.id.audio);
            textView = (TextView) rootView.findViewById(R.id.nullResult);
            swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            listView.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    progressBar.setVisibility(View.GONE);
                    textView.setVisibility(View.GONE);
                    load(true);
                }
            });
            load(false);
            return rootView;
        }

        void load(boolean internet) {
            Bundle get = getArguments();
            new Video(get.getInt("type"), get.getInt("user"), get.getInt("album"), "", internet, this, getActivity()).execute();
        }

        @Override
        public void onLoad(Video.SetView adapter, final ArrayList<HashMap<String, String>> items) {
            if (adapter == null) {
                textView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                listView.setAdapter(adapter);
                listView.setVisibility(View.VISIBLE);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        new LoadVideo(getActivity()).execute(items.get(i).get("owner_id"), items.get(i).get("id"));
                    }
                });
            }
            progressBar.setVisibility(View.GONE);
            swipeLayout.setRefreshing(false);
        }
    }
}
