/*
 * Reuses the MyFriends screen and replaces its pager adapter with one whose three pages list the
 * user's communities by kind. The page position goes to Groups as its type, along with the user id
 * and search text held by MyFriends. The adapter is built in onCreateOptionsMenu, after the menu
 * is inflated, and showPages is then called with an empty list. Each page is a ListPage that runs
 * a Groups load and opens a tapped community in MyActivity under its negated id.
 */
package com.vk.video;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;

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
                // The position, 0 to 2, is the Groups type and matches the order of the titles in
                // getPageTitle.
                args.putInt("type", position);
                args.putInt("user", user);
                // user and qSearch are read when the page is created, so a page made later picks
                // up the values current at that time.
                args.putString("q", qSearch);
                page.setArguments(args);
                return page;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Only positions 0 to 2 have a title. Any other position throws
                // ArrayIndexOutOfBoundsException.
                return new String[]{"Страницы", "Группы", "Мероприятия"}[position].toUpperCase(Locale.getDefault());
            }
        };
        showPages.onResult(new ArrayList<HashMap<String, String>>());
        return true;
    }

    /**
     * One type of communities.
     */
    public static class PlaceholderFragment extends ListPage implements Groups.OnLoadListener {
        @Override
        void load(boolean internet) {
            Bundle get = getArguments();
            new Groups(get.getInt("type"), get.getInt("user"), get.getString("q"), internet, this, getActivity()).execute();
        }

        @Override
        public void onLoad(Groups.SetView adapter, ArrayList<HashMap<String, String>> items) {
            show(adapter, items);
        }

        @Override
        void open(HashMap<String, String> item) {
            // Community videos belong to the negative owner id
            Bundle set = new Bundle();
            // For example, a community with id 42 becomes user -42. A missing or non-numeric id
            // throws NumberFormatException here.
            set.putInt("user", -Integer.parseInt(item.get("id")));
            set.putString("title", item.get("name"));
            set.putString("icon", item.get("photo_100"));
            startActivity(new Intent(getActivity(), MyActivity.class).putExtras(set));
        }
    }
}
