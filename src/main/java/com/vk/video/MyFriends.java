/*
 * Shows a tabbed screen of friend lists. onCreate reads a stored account id and loads a banner ad.
 * onCreateOptionsMenu starts a Lists task, and its callback sizes the pager adapter and adds one
 * tab per page. Tabs and pager follow each other both ways: swiping a page selects its tab, and
 * selecting a tab moves the pager. Each page is a PlaceholderFragment that fills its list with a
 * Friends task. The action-bar search writes its query into the adapter and sets the adapter again
 * so the pages rebuild. The static context field lets listeners and the static fragment start
 * activities.
 */
package com.vk.video;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also acts as the action bar's tab listener, so the tabs added in showPages call back into
 * onTabSelected here.
 */
public class MyFriends extends ActionBarActivity implements ActionBar.TabListener {

    SectionsPagerAdapter mSectionsPagerAdapter;
    SharedPreferences share;
    /**
     * Holds the page fragment most recently built by SectionsPagerAdapter.getItem.
     */
    Fragment fragment;
    ViewPager mViewPager;
    ActionBar actionBar;
    String TOKEN;
    /**
     * Account whose lists are shown; it is passed into every page's arguments and into the popup's
     * navigation extras.
     */
    int user = 0;
    int globalUser = 0;
    /**
     * Static, so PlaceholderFragment can start activities. It holds the most recently created or
     * resumed MyFriends.
     */
    static Context context;
    private AdView adView;
    /**
     * show_search is true while the search field replaces the action bar title; close_search is
     * true while the typed query is empty.
     */
    private boolean show_search = false;
    private boolean close_search = true;
    /**
     * Set in onCreateOptionsMenu; item 0 is the search or cancel toggle and item 1 is hidden while
     * search is open.
     */
    Menu menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my);
        actionBar = getSupportActionBar();
        Bundle getInfo = getIntent().getExtras();
        context = this;
        user = getInfo.getInt("user", 0);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setTitle("Мои друзья");
        share = getSharedPreferences("app", Context.MODE_PRIVATE);
        try {
            // Reads the stored account id as an int under "user", then "id". If that gives 0, or
            // getInt throws ClassCastException because the key holds a String, the id is parsed
            // from a string under the same keys. Integer.parseInt throws on non-digits, and the
            // empty catch then leaves globalUser at 0.
            try {
                globalUser = share.getInt("user", share.getInt("id", 0)) == 0 ? Integer.parseInt(share.getString("user", share.getString("id", "0"))) : share.getInt("user", share.getInt("id", 0));
            } catch (ClassCastException stored) {
                globalUser = Integer.parseInt(share.getString("user", share.getString("id", "0")));
            }
        } catch (Exception error) {
        }
        // From here user equals the stored id, replacing the value read from the intent extras
        // above.
        user = globalUser;
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.BANNER);
        LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
        layout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
	}

    @Override
    public void onPause() {
        // The ad view follows the activity lifecycle: it is paused, resumed and destroyed
        // alongside it.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        context = this;
        adView.resume();
    }

    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    /**
     * Builds the pager and its tabs once the friend lists are known.
     */
    Lists.OnResultListener showPages = new Lists.OnResultListener() {
        @Override
        public void onResult(ArrayList<HashMap<String, String>> result) {
            Log.d("result", "" + result);
            // Three fixed pages come before the albums. For example, two albums give five pages,
            // and page indices 3 and 4 show albums 0 and 1.
            mSectionsPagerAdapter.countPager = 3 + result.size();
            mSectionsPagerAdapter.albums = result;
            mViewPager = (ViewPager) findViewById(R.id.pager);
            mViewPager.setAdapter(mSectionsPagerAdapter);
            mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    actionBar.setSelectedNavigationItem(position);
                }
            });
            // Tabs are added in page order, so a tab's position equals its page index;
            // onTabSelected and the search handlers rely on this.
            for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
                // The cast works because context holds this activity while it is in front.
                actionBar.addTab(actionBar.newTab().setText(mSectionsPagerAdapter.getPageTitle(i)).setTabListener((MyFriends) context));
            }
        }
    };

	@Override
	public boolean onCreateOptionsMenu(Menu _menu) {
        menu = _menu;
		getMenuInflater().inflate(R.menu.my, menu);
        // The adapter is created before the task starts, so showPages always finds it. The pager
        // itself is only set up once the result arrives.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // List loading starts from menu creation rather than onCreate, so menu is assigned before
        // any search handler can use it.
        new Lists(context, showPages, user).execute();
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.show_menu:
                // Anchoring the popup on the toolbar item's view makes the menu drop down from
                // that button.
                PopupMenu popup = new PopupMenu(context, findViewById(R.id.show_menu));
                popup.getMenuInflater().inflate(R.menu.top, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Bundle setInfo = new Bundle();
                        switch (item.getItemId()) {
                            case R.id.videoFriends:
                                // The friends and groups screens get the current account id; the
                                // dialogs screen gets only a type string.
                                setInfo.putInt("user", user);
                                startActivity(new Intent(context, MyFriends.class).putExtras(setInfo));
                                break;
                            case R.id.videoClubs:
                                setInfo.putInt("user", user);
                                startActivity(new Intent(context, MyGroups.class).putExtras(setInfo));
                                break;
                            case R.id.videoDialog:
                                setInfo.putString("type", "dialogs");
                                startActivity(new Intent(context, MyDialogs.class).putExtras(setInfo));
                                break;
                            case R.id.videoSettings:
                                startActivity(new Intent(context, MySettings.class));
                                break;
                            case R.id.videoLink:
                                try {
                                    AlertDialog.Builder builderFile = new AlertDialog.Builder(context);
                                    final View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.links, null, false);
                                    builderFile.setTitle("Скачать по ссылке").setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).setPositiveButton("Скачать", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Concatenating with an empty string turns the
                                            // Editable into a String.
                                            String link = "" + ((EditText) view.findViewById(R.id.editText)).getText();
                                            if (link.length() == 0) {
                                                Toast.makeText(context, "Заполните поле", Toast.LENGTH_LONG).show();
                                            } else {
                                                // groups: item type, owner id, item id
                                                Pattern patternVideo = Pattern.compile("(wall|video)(-?[0-9]*)_([0-9]*)");
                                                Matcher p = patternVideo.matcher(link);
                                                // find() searches anywhere in the text, so a full
                                                // URL containing such a fragment matches too. For
                                                // example, "video-12_34" gives type "video", owner
                                                // "-12" and item "34".
                                                if (p.find()) {
                                                    String type = p.group(1);
                                                    String ownerID = p.group(2);
                                                    String itemID = p.group(3);
                                                    if ("video".equals(type)) {
                                                        try {
                                                            new LoadVideo(context).execute(ownerID, itemID);
                                                        } catch (Exception error) {
                                                            Toast.makeText(context, "error: " + error, Toast.LENGTH_LONG).show();
                                                        }
                                                    } else if ("wall".equals(type)) {
                                                        // Because the digit groups allow zero digits,
                                                        // "wall_" also matches with empty ids. parseInt then
                                                        // throws, and the catch shows the error as a toast.
                                                        try {
                                                            Bundle setInfo = new Bundle();
                                                            setInfo.putInt("user", Integer.parseInt(ownerID));
                                                            setInfo.putInt("type", Integer.parseInt(itemID));
                                                            setInfo.putBoolean("im", false);
                                                            setInfo.putString("title", "Запись со стены");
                                                            startActivity(new Intent(context, MyImVideo.class).putExtras(setInfo));
                                                        } catch (Exception error) {
                                                            Toast.makeText(context, "error: " + error, Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                } else {
                                                    // Text with no wall or video fragment is handed,
                                                    // unparsed, to GetType.
                                                    new GetType(context).execute(link);
                                                }
                                            }

                                        }
                                    }).setView(view);
                                    AlertDialog alert = builderFile.create();
                                    alert.show();
                                } catch (Exception e) {
                                }
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
                break;
            case R.id.show_search:
                // The branch runs when search is closed, or when it is open with a non-empty
                // query. A tap with an empty open query closes search. A tap with text present
                // reopens the field and clears the query at the end of this branch.
                if (!show_search || !close_search) {
                    // setCustomView inflates a new search layout each time, so the listeners below
                    // attach to a fresh field.
                    actionBar.setCustomView(R.layout.top_search);
                    actionBar.setDisplayShowCustomEnabled(true);
                    final EditText viewSearch = (EditText) actionBar.getCustomView().findViewById(R.id.search_top);
                    viewSearch.setImeActionLabel("Поиск", EditorInfo.IME_ACTION_SEARCH);
                    viewSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                            boolean handled = false;
                            if (i == EditorInfo.IME_ACTION_SEARCH) {
                                String qSearch = "" + viewSearch.getText();
                                Log.d("globalSearch", "q: " + qSearch);
                                // An empty query switches the toggle back to its plain icon; any
                                // text turns it into a cancel button.
                                close_search = qSearch.length() == 0;
                                mSectionsPagerAdapter.qSearch = qSearch;
                                // Setting the adapter again makes the pager rebuild its fragments,
                                // so they get the new query. That can move the pager, so the
                                // selected tab's page is restored next. Before the friend lists
                                // arrive there is no pager yet: it is built with the query then.
                                if (mViewPager != null) {
                                    mViewPager.setAdapter(mSectionsPagerAdapter);
                                    mViewPager.setCurrentItem(actionBar.getSelectedTab().getPosition());
                                }
                                // Item 0's icon and title follow close_search, so the same toolbar
                                // button closes search when the query is empty and clears it
                                // otherwise.
                                menu.getItem(0).setIcon(close_search ? R.drawable.ic_top_next : R.drawable.ic_top_cancel).setTitle(close_search ? "Назат" : "Отмена");
                                handled = true;
                            }
                            return handled;
                        }
                    });
                    show_search = true;
                    // Item 0 becomes the close control and item 1 is hidden until search closes.
                    menu.getItem(0).setIcon(R.drawable.ic_top_next).setTitle("Назат");
                    menu.getItem(1).setVisible(false);
                    viewSearch.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Typing updates the pages on every change, the same way the IME
                            // search action does.
                            String qSearch = "" + editable;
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
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED opens the soft keyboard right away for the newly focused field.
                    inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    // Reached when the toggle is tapped with a query present. Setting empty text
                    // fires the watcher attached above, which empties the adapter's query and
                    // rebuilds the pages.
                    if (!close_search) {
                        viewSearch.setText("");
                        close_search = true;
                    }
                } else {
                    // Closing only hides the field and restores the menu. The adapter keeps its
                    // last query, and the pages are not rebuilt here.
                    show_search = false;
                    actionBar.setDisplayShowCustomEnabled(false);
                    menu.getItem(0).setIcon(R.drawable.ic_top_search).setTitle("Поиск");
                    menu.getItem(1).setVisible(true);
                }
                break;
        }
        // Both handled cases still return the superclass result rather than true.
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// Tabs are only added after the pager is set up in showPages, so mViewPager exists by the
		// time a tab is selected.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

    /**
     * Builds the page fragments. getCount comes from countPager and the album titles from albums,
     * both filled in by showPages, while qSearch is set by the search field.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Stays -1 between calls. getItem copies the requested index into it, uses it, then resets
         * it, so each call uses its own argument.
         */
        public int position = -1;
        public int countPager = 3;
        public ArrayList<HashMap<String, String>> albums = new ArrayList<HashMap<String, String>>();
        public String qSearch = "";
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int _position) {
            Log.d("getItem", "ok get Item");
            if (position==-1) {
                position=_position;
            }
            fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            // Two keys describe the page. For example, index 4 gives position 5 and type 4, and
            // its album id comes from albums.get(1).
            args.putInt("position", position + 1);
            args.putInt("type", position);
            args.putInt("user", user);
            // pages after the first three are albums
            if (position + 1 > 3) {
                // Album ids arrive as strings in the result maps and are parsed to int for the
                // fragment.
                args.putInt("album", Integer.parseInt(albums.get(position - 3).get("id")));
            }
            // Each rebuilt fragment carries the query current when it was created, which is why
            // the search code sets the adapter again after changing qSearch.
            args.putString("q", qSearch);
            // The arguments travel with the fragment, so the page reads its settings in
            // onCreateView rather than from the adapter.
            fragment.setArguments(args);
            position=-1;
            return fragment;
        }

        @Override
        public int getCount() {
            return countPager;
        }

        /**
         * Indices 0 to 2 have fixed upper-cased titles; any higher index takes the "title" of
         * album index minus three.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return "Список".toUpperCase(l);
                case 1:
                    return "Онлайн".toUpperCase(l);
                case 2:
                    return "Рекомендации".toUpperCase(l);
            }
            return albums.get(position - 3).get("title");
        }
    }

    /**
     * Being static, the fragment has no reference to the activity; it starts screens through the
     * static context field.
     */
    public static class PlaceholderFragment extends Fragment {

        ProgressBar progressBar;
        ListView listView;
        TextView textView;
        SwipeRefreshLayout swipeLayout;

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_my, container, false);

            // These stay 0 when no arguments are set. Album stays 0 for the three fixed pages,
            // which carry no "album" key.
            int type = 0;
            int user = 0;
            int album = 0;
            final Bundle get = getArguments();
            if (get != null) {
                type = get.getInt("type");
                user = get.getInt("user");
                if (get.containsKey("album")) {
                    album = get.getInt("album");
                }
            }

            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

            listView = (ListView) rootView.findViewById(R.id.audio);

            textView = (TextView) rootView.findViewById(R.id.nullResult);

            // The first load shows only the progress bar; the list or the empty-result text
            // appears in onLoad.
            progressBar.setVisibility(View.VISIBLE);

            listView.setVisibility(View.GONE);

            textView.setVisibility(View.GONE);

            swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

            // Final copies let the refresh listener reuse the same page settings on every pull.
            final int FINALtype = type;
            final int FINALuser = user;
            final int FINALalbum = album;
            final String FINALq = get.getString("q");
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // During a pull-to-refresh the swipe layout shows its own indicator, so the
                    // progress bar is hidden and the current list stays visible.
                    progressBar.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.GONE);
                    // This call passes true in the fifth argument, where the initial load below
                    // passes false.
                    new Friends(FINALtype, FINALuser, FINALalbum, FINALq, true, new Friends.OnLoadListener() {
                        @Override
                        public void onLoad(Friends.SetView view, final ArrayList<HashMap<String, String>> result) {
                            // A null adapter means there is nothing to show, so the empty-result
                            // text replaces the list.
                            if (view==null) {
                                textView.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.GONE);
                            } else {
                                listView.setAdapter(view);
                                listView.setVisibility(View.VISIBLE);
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                        Bundle set = new Bundle();
                                        // Row i is looked up as result.get(i), so the adapter's
                                        // rows must be in the same order as the result list. The
                                        // row's "id" is parsed as the user id for MyActivity.
                                        set.putInt("user", Integer.parseInt(result.get(i).get("id")));
                                        set.putString("title", result.get(i).get("name"));
                                        set.putString("icon", result.get(i).get("photo_100"));
                                        startActivity(new Intent(context, MyActivity.class).putExtras(set));
                                    }
                                });
                            }

                            progressBar.setVisibility(View.GONE);
                            // Stops the pull indicator once the refresh has finished loading,
                            // whatever the result.
                            swipeLayout.setRefreshing(false);
                        }
                    }, context).execute();
                }
            });

            // Initial load for the page, with the same settings as a refresh and the query taken
            // from the arguments.
            new Friends(type, user, album, get.getString("q"), false, new Friends.OnLoadListener() {
                @Override
                public void onLoad(Friends.SetView view, final ArrayList<HashMap<String, String>> result) {
                    // On an empty result the list stays hidden from onCreateView and only the
                    // empty text is shown.
                    if(view==null) {
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setAdapter(view);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                Bundle set = new Bundle();
                                set.putInt("user", Integer.parseInt(result.get(i).get("id")));
                                set.putString("title", result.get(i).get("name"));
                                set.putString("icon", result.get(i).get("photo_100"));
                                startActivity(new Intent(context, MyActivity.class).putExtras(set));
                            }
                        });
                        listView.setVisibility(View.VISIBLE);
                    }
                    // The progress bar is hidden in both cases, so the page never keeps spinning
                    // after a load.
                    progressBar.setVisibility(View.GONE);
                }
            }, context).execute();

            return rootView;
        }
    }
}
