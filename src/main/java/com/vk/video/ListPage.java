/*
 * Base for the pager pages that list API results. It inflates the shared layout, asks the subclass
 * to load, and waits for that loader to hand its adapter and row maps back through show.
 * load(false) runs once when the view is made. A pull on the swipe layout calls load(true) and
 * first hides the progress bar and not-found text, so only the refresh spinner shows. show reveals
 * either the list or the not-found text and always ends both the progress bar and the spinner, so
 * every load has to end in one show call.
 */
package com.vk.video;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A page of MyGroups or MyImVideo: the progress bar until the first load ends, then the rows or
 * the not-found text. Pull to refresh loads it again from the API.
 */
public abstract class ListPage extends Fragment {
    ListView listView;
    TextView textView;
    ProgressBar progressBar;
    SwipeRefreshLayout swipeLayout;

    /**
     * Starts the page's loader; internet skips the cache.
     */
    abstract void load(boolean internet);

    /**
     * Opens a tapped row.
     */
    abstract void open(HashMap<String, String> item);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        listView = (ListView) rootView.findViewById(R.id.audio);
        textView = (TextView) rootView.findViewById(R.id.nullResult);
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        // Both stay hidden while the progress bar is the only visible state, until show picks
        // which one to reveal.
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

    /**
     * Shows what a load gave; a null adapter means nothing was found.
     */
    void show(BaseAdapter adapter, final ArrayList<HashMap<String, String>> items) {
        // This branch hides the list without clearing its adapter; the text alone is visible.
        if (adapter == null) {
            textView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The click position indexes items directly, so items must be in the same
                    // order as the adapter's rows. Each show replaces the listener, so a tap uses
                    // the list from the latest load.
                    open(items.get(i));
                }
            });
        }
        // Runs on both branches, so the first load and every refresh end the same way.
        progressBar.setVisibility(View.GONE);
        swipeLayout.setRefreshing(false);
    }
}
