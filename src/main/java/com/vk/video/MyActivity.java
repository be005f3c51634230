/*
 * Runs the main screen. If no token is stored it opens the login screen and closes; otherwise it
 * sets up a banner ad, an interstitial ad, the bar title and icon, and a tab bar.
 * onCreateOptionsMenu fetches albums asynchronously, then builds the pager and one tab per page:
 * three fixed pages plus one per album. Each page is a PlaceholderFragment built from arguments
 * that the adapter fills from the shared user and search query; the fragment loads its list
 * through Video and opens a tapped item through LoadVideo. The fragments and dialogs reach the
 * activity through the static context field.
 */
package com.vk.video;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tab selection and page swipes are kept in step: tabs move the pager in onTabSelected, and swipes
 * move the tab through the page listener set once albums arrive.
 */
public class MyActivity extends ActionBarActivity implements ActionBar.TabListener {

    //declare objects
    static Context context;
    /**
     * Created in onCreateOptionsMenu; its count and albums are filled only when the albums request
     * returns, and its qSearch is rewritten by the search bar.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Stays null until the albums request returns, so the search handlers check it before use.
     */
    ViewPager mViewPager;
    /**
     * Overwritten by every getItem call, so it holds only the last page built.
     */
    Fragment fragment;
    ActionBar actionBar;
    SharedPreferences share;
    private AdView adView;
    //declare variables
    String TOKEN;
    /**
     * user is the id that the pages and menu screens load for; open_user keeps the id read from
     * preferences before intent extras replace user.
     */
    int user = 0, open_user = 0;
    //declare flags
    private boolean show_search = false, close_search = true, app_login = false;
    private String type = "video";
    /**
     * Static so the static displayInterstitial can reach it from dialogs and fragments; it is
     * assigned in onCreate, so calls before that would find it null.
     */
    private static InterstitialAd interstitial;
    /**
     * Shows the ad only once it has finished loading; otherwise the call does nothing and nothing
     * is requested again.
     */
    public static void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }
    private Menu menu;
    // Picasso holds its target weakly, so the icon's target is kept here while it loads
    private Target callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);

        actionBar = getSupportActionBar();

        Bundle getInfo = getIntent().getExtras();

        //loading context
        context = this;

        // Create the adView
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.BANNER);


        // The banner is appended to the main layout under the views the layout already holds.
        LinearLayout layout = (LinearLayout)findViewById(R.id.mainLayout);
        layout.addView(adView);

        // Initiate a generic request to load it with an ad
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Loading starts here; displayInterstitial shows it only after that load has finished.
        interstitial = new InterstitialAd(this);

        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY");


        AdRequest adRequests = new AdRequest.Builder().build();
        interstitial.loadAd(adRequests);

        //loading share preferences
        share = context.getSharedPreferences("app", MODE_PRIVATE);
        //check TOKEN (key token)
        TOKEN = share.getString("token", "");

        // With no token, app_login stays false, so the menu, search and tab handlers below all
        // return early while this activity finishes.
        if (TOKEN.length() == 0) {
            //login application
            startActivity(new Intent(context, MyVK.class));
            finish();
        } else {
            //application is ready
            app_login = true;
            //get user_id
            try {
                // Prefers an int stored under "user", then "id"; if that yields 0, or the id is
                // stored as a string, parses the string under the same keys instead. Any other
                // exception here leaves user at 0.
                try {
                    user = (share.getInt("user", share.getInt("id", 0)) == 0) ? Integer.parseInt(share.getString("user", share.getString("id", "0"))) : share.getInt("user", share.getInt("id", 0));
                } catch (ClassCastException stored) {
                    user = Integer.parseInt(share.getString("user", share.getString("id", "0")));
                }
            } catch (Exception error) {

            }
            //get open user_id
            open_user = user;
            // Defaults describe the user's own videos; when extras are present they replace the
            // user id, title and icon, so the pages load for the passed user. A missing user extra
            // keeps the stored id.
            String titleBar = "Мои видео";
            String photo = "http://vk.com/images/camera_50.gif";
            if (getInfo != null) {
                user = getInfo.getInt("user", user);
                titleBar = getInfo.getString("title");
                photo = getInfo.getString("icon");
            }
            //Create top bar icon and title
            actionBar.setTitle("  " + titleBar);

            // Tabs are not added here: they depend on the albums and are created in
            // onCreateOptionsMenu.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            callback = new Target() {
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
            // On success the bitmap becomes the bar icon; on failure Picasso calls onBitmapFailed,
            // which is empty, so the icon stays unchanged.
            Picasso.with(context)
                    .load(photo)
                    .error(R.drawable.ic_launcher)
                    .into(callback);
        }
    }
    //create top menu
    @Override
    public boolean onCreateOptionsMenu(final Menu menu1) {
        // The pager is built here rather than in onCreate because it needs the album list; until
        // Albums calls back there are no tabs and mViewPager is null.
        if (app_login) {
            //Inflate global menu
            menu = menu1;
            getMenuInflater().inflate(R.menu.my, menu);
            mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
            new Albums(context, new Albums.OnResultListener() {
                @Override
                public void onResult(final ArrayList<HashMap<String, String>> result) {
                    //build tabs title
                    Log.d("result", result + "");
                    // Three fixed pages come first. For example, two albums give five pages, with
                    // the albums at positions 3 and 4.
                    mSectionsPagerAdapter.countPager = 3 + result.size();
                    mSectionsPagerAdapter.albums = result;
                    mViewPager = (ViewPager) findViewById(R.id.pager);
                    mViewPager.setAdapter(mSectionsPagerAdapter);
                    mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                        @Override public void onPageSelected(int position) {
                            // Selecting the tab calls onTabSelected, which moves the pager to the
                            // page it is already on, so the two stay in step without looping.
                            actionBar.setSelectedNavigationItem(position);
                        }
                    });
                    // context is cast to MyActivity because this activity is the tab listener;
                    // every page, including album pages, gets a tab in adapter order.
                    for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++)
                        actionBar.addTab(actionBar.newTab().setText(mSectionsPagerAdapter.getPageTitle(i)).setTabListener(((MyActivity) context)));
                }
            }, user).execute();
        }
        return true;
    }

    //click on top menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a token nothing is handled, not even the super call.
        if (!app_login) return true;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.show_search:
                // The bar is hidden only when it is showing and the query is empty; with a query
                // present the same button acts as cancel and goes to the other branch.
                if (show_search && close_search) {
                    actionBar.setDisplayShowCustomEnabled(false);

                    show_search = false;
                    // The first menu item is the search toggle and the second is hidden while
                    // searching, so these indices follow the inflated menu order.
                    menu.getItem(0).setIcon(R.drawable.ic_top_search).setTitle("Поиск");
                    menu.getItem(1).setVisible(true);
                } else {
                    //showing custom ActionBar layout
                    actionBar.setCustomView(R.layout.top_search);
                    actionBar.setDisplayShowCustomEnabled(true);

                    //loading object of top menu search
                    final EditText viewSearch = (EditText) actionBar.getCustomView().findViewById(R.id.search_top);
                    viewSearch.setImeActionLabel("Поиск", EditorInfo.IME_ACTION_SEARCH);
                    viewSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                String qSearch = viewSearch.getText() + "";
                                Log.d("globalSearch", "q: " + qSearch);
                                // close_search is true exactly while the query is empty.
                                close_search = qSearch.length() == 0;
                                mSectionsPagerAdapter.qSearch = qSearch;

                                // Setting the adapter again makes the pager rebuild its fragments
                                // with the new qSearch. setAdapter returns to page 0, so the
                                // selected tab is restored next. Before the albums arrive there is
                                // no pager yet: it is built with the query then.
                                if (mViewPager != null) {
                                    mViewPager.setAdapter(mSectionsPagerAdapter);
                                    mViewPager.setCurrentItem(actionBar.getSelectedTab().getPosition());
                                }
                                // An empty query shows the close icon; a non-empty one shows the
                                // cancel icon, so the next press clears the query rather than
                                // hiding the bar.
                                menu.getItem(0).setIcon(close_search ? R.drawable.ic_top_next : R.drawable.ic_top_cancel).setTitle(close_search ? "Назат" : "Отмена");
                                return true;
                            }
                            return false;
                        }
                    });
                    show_search = true;
                    // A fresh custom view is inflated on each press, so the listeners below are
                    // attached to a new, empty field every time.
                    menu.getItem(0).setIcon(R.drawable.ic_top_next).setTitle("Назат");
                    menu.getItem(1).setVisible(false);

                    // Does the same as the search key handler, but on every edit, so the pages
                    // refilter as the user types.
                    viewSearch.addTextChangedListener(new TextWatcher() {
                        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override public void afterTextChanged(Editable s) {
                            String qSearch = s + "";
                            Log.d("globalSearch", "q: " + qSearch);
                            close_search = qSearch.length() == 0;
                            mSectionsPagerAdapter.qSearch = qSearch;
                            if (mViewPager != null) {
                                mViewPager.setAdapter(mSectionsPagerAdapter);
                                mViewPager.setCurrentItem(actionBar.getSelectedTab().getPosition());
                            }
                            menu.getItem(0).setIcon(close_search ? R.drawable.ic_top_next : R.drawable.ic_top_cancel).setTitle(close_search ? "Назат" : "Отмена");
                        }
                    });
                    viewSearch.requestFocus();

                    //open keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED opens the keyboard at once, so typing can start in the focused
                    // field.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    // Reached when cancel is pressed with a query active: clearing the field runs
                    // the watcher above, which stores an empty query and rebuilds the pages;
                    // close_search is then true, so the next press hides the bar.
                    if (!close_search) {
                        viewSearch.setText("");
                        close_search = true;
                    }
                }
                break;

            case R.id.show_menu:
                // The popup is anchored to the menu button's view.
                PopupMenu popup = new PopupMenu(context, findViewById(R.id.show_menu));
                popup.getMenuInflater().inflate(R.menu.top, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        //listener menu top
                        Bundle setInfo = new Bundle();
                        switch (item.getItemId()) {

                            case R.id.videoFriends:
                                // The friends and groups screens get the current user id, which
                                // may be the id passed in the extras rather than the stored one.
                                setInfo.putInt("user", user);
                                //load friends
                                startActivity(new Intent(context, MyFriends.class).putExtras(setInfo));
                                break;
                            case R.id.videoClubs:
                                setInfo.putInt("user", user);
                                //load clubs
                                startActivity(new Intent(context, MyGroups.class).putExtras(setInfo));
                                break;
                            case R.id.videoDialog:
                                setInfo.putString("type", "dialogs");
                                //load dialogs
                                startActivity(new Intent(context, MyDialogs.class).putExtras(setInfo));
                                break;
                            case R.id.videoLink:
                                try {
                                    //open links
                                    AlertDialog.Builder builderFile = new AlertDialog.Builder(context);
                                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);

                                    // Inflated without a parent because the dialog supplies its
                                    // own container through setView.
                                    final View view = inflater.inflate(R.layout.links, null, false);
                                    builderFile.setTitle("Скачать по ссылке")
                                            .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Cancelling the dialog only shows the interstitial,
                                                    // if one is loaded.
                                                    MyActivity.displayInterstitial();

                                                }
                                            })
                                            .setPositiveButton("Скачать", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    String link = ((EditText) view.findViewById(R.id.editText)).getText() + "";
                                                    if (link.length() == 0)
                                                        Toast.makeText(context, "Заполните поле", Toast.LENGTH_LONG).show();
                                                    else {
                                                        // Finds the first "wall" or "video" token followed
                                                        // by an optional minus sign, digits, an underscore
                                                        // and digits. For example, "video-12_34" gives owner
                                                        // "-12" and item "34", and "wall5_7" opens the wall
                                                        // post screen with user 5 and type 7. Either digit
                                                        // group may be empty.
                                                        Pattern p = Pattern.compile("(wall|video)(-?[0-9]*)_([0-9]*)");
                                                        Matcher m = p.matcher(link);

                                                        if (m.find()) {
                                                            String type = m.group(1);
                                                            String ownerID = m.group(2);
                                                            String itemID = m.group(3);
                                                            if ("video".equals(type)) {
                                                                try {
                                                                    new LoadVideo(context).execute(ownerID, itemID);
                                                                } catch (Exception error) {
                                                                    MyActivity.displayInterstitial();
                                                                    Toast.makeText(context, "error: " + error, Toast.LENGTH_LONG).show();
                                                                }
                                                            } else if ("wall".equals(type)) {
                                                                try {
                                                                    Bundle setInfo = new Bundle();
                                                                    // A wall match with an empty digit group makes
                                                                    // parseInt throw, which is caught below and shows
                                                                    // the interstitial and an error toast.
                                                                    setInfo.putInt("user", Integer.parseInt(ownerID));
                                                                    setInfo.putInt("type", Integer.parseInt(itemID));
                                                                    setInfo.putBoolean("im", false);
                                                                    setInfo.putString("title", "Запись со стены");
                                                                    startActivity(new Intent(context, MyImVideo.class).putExtras(setInfo));
                                                                } catch (Exception error) {
                                                                    MyActivity.displayInterstitial();
                                                                    Toast.makeText(context, "error: " + error, Toast.LENGTH_LONG).show();
                                                                }
                                                            } else MyActivity.displayInterstitial();
                                                        } else {
                                                            //loading links and generate links
                                                            new GetType(context).execute(link);
                                                        }
                                                    }
                                                }
                                            }).setView(view);
                                    // Any exception while building or showing the dialog is
                                    // swallowed, and only the interstitial is shown.
                                    AlertDialog alert = builderFile.create();
                                    alert.show();
                                } catch (Exception e) {
                                    MyActivity.displayInterstitial();
                                }
                                break;
                            case R.id.videoSettings:
                                startActivity(new Intent(context, MySettings.class));
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
                break;
        }
        // Both cases fall through to super, so the framework still sees every item.
        return super.onOptionsItemSelected(item);
    }

    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Guarded by app_login only; tabs exist only after the pager is set, so a selection
        // normally finds the pager ready.
        if (app_login) mViewPager.setCurrentItem(tab.getPosition());
    }

    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}

    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}


    /**
     * Pages 0 to 2 are fixed lists and each later page is one album; setting this adapter on the
     * pager again after a change to qSearch rebuilds the pages.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        public int countPager = 3;
        public ArrayList<HashMap<String, String>> albums = new ArrayList<HashMap<String, String>>();
        public String qSearch = "";
        /**
         * -1 means "use the index passed to getItem"; getItem resets it to -1 before returning.
         */
        public int position = -1;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Builds a new fragment for page i. Since position is -1 on entry, it takes i. For
         * example, i = 4 gives "position" 5, "type" 4 and the id of albums.get(1) as the album.
         * Each page also gets the current user and search query.
         */
        @Override public Fragment getItem(int i) {
            Log.d("getItem", "ok get Item");
            if (position == -1) position = i;
            fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt("position", position + 1);
            args.putInt("type", position);
            //fields
            args.putInt("user", user);
            // Only album pages, at index 3 and above, get an album; the id text must parse as an
            // int.
            if (position + 1 > 3) {
                args.putInt("album", Integer.parseInt(albums.get(position - 3).get("id")));
            }
            //search
            args.putString("q", qSearch);
            fragment.setArguments(args);
            position = -1;
            return fragment;
        }

        @Override public int getCount() {
            return countPager;
        }

        /**
         * Fixed titles are upper-cased in the default locale; album titles are shown as received.
         */
        @Override public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0: return "Список".toUpperCase(l);
                case 1: return "Стена".toUpperCase(l);
                case 2: return "Со мной".toUpperCase(l);
                default: return albums.get(position - 3).get("title");
            }
        }
    }

    /**
     * Static, so it holds no activity reference of its own; it reaches the activity, for Video,
     * LoadVideo and toasts, through the static context.
     */
    public static class PlaceholderFragment extends Fragment {
        ListView listView;
        TextView textView;
        ProgressBar progressBar;
        SwipeRefreshLayout swipeLayout;

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            //generate fragment view
            View rootView = inflater.inflate(R.layout.fragment_my, container, false);

            //get args
            int type = 0, user = 0, album = 0;
            // Without arguments type, user and album stay 0.
            Bundle get = getArguments();
            if (get != null) {
                type = get.getInt("type");
                user = get.getInt("user");
                // Fixed pages carry no album key, so album stays 0 for them.
                if (get.containsKey("album")) album = get.getInt("album");
            }

            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            listView = (ListView) rootView.findViewById(R.id.audio);
            textView = (TextView) rootView.findViewById(R.id.nullResult);
            //onload setting view
            progressBar.setVisibility(View.VISIBLE);
            // Initial state: only the progress bar shows until the first load calls back.
            listView.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);

            swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

            // Final copies let the refresh listener reload with the same page settings later.
            final int FINALtype = type, FINALuser = user, FINALalbum = album;
            final String FINALq = get.getString("q");

            // A swipe starts a new Video load with the fifth argument true, while the first load
            // below passes false; the list stays visible while the swipe indicator shows progress.
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {

                    progressBar.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.GONE);

                    new Video(FINALtype, FINALuser, FINALalbum, FINALq, true, new Video.OnLoadListener() {

                        @Override
                        public void onLoad(Video.SetView view, final ArrayList<HashMap<String, String>> items) {
                            // A null adapter means nothing was found: the empty-result text
                            // replaces the list.
                            if (view == null) {
                                textView.setVisibility(View.VISIBLE);
                                //showing loading text (not found)
                                listView.setVisibility(View.GONE);
                            } else {
                                listView.setAdapter(view);
                                //showing videos
                                listView.setVisibility(View.VISIBLE);
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // The tapped row's index picks the same entry from items,
                                        // whose owner_id and id are passed to LoadVideo; any
                                        // exception shows the interstitial and a toast.
                                        try {
                                            //open video
                                            new LoadVideo(context).execute(items.get(position).get("owner_id"), items.get(position).get("id"));
                                        } catch (Exception error) {
                                            MyActivity.displayInterstitial();
                                            Toast.makeText(context, "error: " + error, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                            progressBar.setVisibility(View.GONE);
                            // Stops the swipe indicator in both outcomes, so a refresh never stays
                            // spinning after the callback.
                            swipeLayout.setRefreshing(false);
                        }

                    }, context).execute();

                }
            });
            //load videos
            new Video(type, user, album, get.getString("q"), false, new Video.OnLoadListener() {
                @Override
                public void onLoad(Video.SetView view, final ArrayList<HashMap<String, String>> items) {
                    // On the first load the list is already hidden, so only the empty-result text
                    // needs showing when nothing is found.
                    if (view == null) {
                        //showing loading text (not found)
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setAdapter(view);
                        //showing videos
                        listView.setVisibility(View.VISIBLE);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                try {
                                    //open video
                                    new LoadVideo(context).execute(items.get(position).get("owner_id"), items.get(position).get("id"));
                                } catch (Exception error) {
                                    MyActivity.displayInterstitial();
                                    Toast.makeText(context, "error: " + error, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                    // The progress bar is hidden whatever the result, leaving either the list or
                    // the empty text showing.
                    progressBar.setVisibility(View.GONE);
                }

            }, context).execute();

            return rootView;
        }
    }

    @Override
    public void onPause() {
        // The banner pauses before the activity pauses and resumes after it resumes.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back on screen, this activity is again the one that the pages' dialogs belong to.
        context = this;
        adView.resume();
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed before the activity's own teardown.
        adView.destroy();
        super.onDestroy();
    }
}
