package com.vk.video;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The communities screen: MyFriends with three fixed tabs whose position is the Groups type (0
 * public pages, 1 groups, 2 events). A tapped community opens MyActivity with its videos.
 */
public class MyGroups extends MyFriends {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.setTitle("Мои сообщества");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu _menu) {
        menu = _menu;
        getMenuInflater().inflate(R.menu.my, menu);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Fragment page = new PlaceholderFragment();
                Bundle args = new Bundle();
                args.putInt("type", position);
                args.putInt("user", user);
                args.putString("q", qSearch);
                page.setArguments(args);
                return page;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return new String[]{"Страницы", "Группы", "Мероприятия"}[position].toUpperCase(Locale.getDefault());
            }
        };
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++)
            actionBar.addTab(actionBar.newTab().setText(mSectionsPagerAdapter.getPageTitle(i)).setTabListener(this));
        return true;
    }

    /**
     * One type of communities, with the not-found text when there are none.
     */
    public static class PlaceholderFragment extends Fragment implements Groups.OnLoadListener {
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
            new Groups(get.getInt("type"), get.getInt("user"), get.getString("q"), internet, this, getActivity()).execute();
        }

        @Override
        public void onLoad(Groups.SetView adapter, final ArrayList<HashMap<String, String>> items) {
            if (adapter == null) {
                textView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                listView.setAdapter(adapter);
                listView.setVisibility(View.VISIBLE);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Community videos belong to the negative owner id
                        Bundle set = new Bundle();
                        set.putInt("user", -Integer.parseInt(items.get(i).get("id")));
                        set.putString("title", items.get(i).get("name"));
                        set.putString("icon", items.get(i).get("photo_100"));
                        startActivity(new Intent(getActivity(), MyActivity.class).putExtras(set));
                    }
                });
            }
            progressBar.setVisibility(View.GONE);
            swipeLayout.setRefreshing(false);
        }
    }
}
