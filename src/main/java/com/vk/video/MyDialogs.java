/*
 * Shows a list of dialogs in a one-page ViewPager with a banner ad, and lets a search box in the
 * action bar filter that list. onCreate reads the user id from the "app" preferences.
 * onCreateOptionsMenu builds the SectionsPagerAdapter, whose only PlaceholderFragment gets the
 * current query as its "q" argument and loads rows through Dialogs, both when it is created and on
 * swipe-to-refresh. Each search edit writes the query into the adapter and sets the adapter on the
 * pager again, which builds a new fragment. A popup menu opens other screens, or a link dialog
 * that reads wall and video ids out of the text.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyDialogs extends ActionBarActivity {
    /**
     * Opened in onCreate and read only there, to find the user id.
     */
    SharedPreferences share;
    String TOKEN;
    /**
     * Static so the static PlaceholderFragment can start activities and run Dialogs; it holds
     * whichever MyDialogs instance was created or resumed last.
     */
    static Context context;
    private AdView adView;
    ActionBar actionBar;
    /**
     * Set when the options menu is created. Item 0 is the search, back and cancel toggle, and item
     * 1 is hidden while the search bar is open.
     */
    private Menu menu;
    SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Holds the fragment built by the latest SectionsPagerAdapter.getItem call and is replaced on
     * each rebuild.
     */
    Fragment fragment;
    ViewPager mViewPager;
    /**
     * True while the search view is installed as the action bar's custom view.
     */
    private boolean show_search = false;
    /**
     * True when the last query was empty. Together with show_search it decides whether the search
     * button closes the bar or clears the query.
     */
    private boolean close_search = true;
    /**
     * Starts from the "user" extra, but onCreate then replaces it with globalUser, so the friends
     * and groups screens get the stored id.
     */
    int user = 0;
    int globalUser = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);

        actionBar = getSupportActionBar();

        Bundle getInfo = getIntent().getExtras();

        context = this;
        share = getSharedPreferences("app", Context.MODE_PRIVATE);

        user = getInfo.getInt("user", 0);

        actionBar.setTitle("Диалоги");

        try {
            // Reads the stored id as an int, trying "user" and then "id"; if that gives 0, or the
            // id is stored as a string, the same keys are read as strings and parsed. Any other
            // exception leaves globalUser at 0.
            try {
                globalUser = share.getInt("user", share.getInt("id", 0)) == (0) ? Integer.parseInt(share.getString("user", share.getString("id", "0"))) : share.getInt("user", share.getInt("id", 0));
            } catch (ClassCastException stored) {
                globalUser = Integer.parseInt(share.getString("user", share.getString("id", "0")));
            }
        } catch (Exception e){}

        // The stored id replaces the intent's "user" extra, so an id passed by the caller has no
        // effect here.
        user = globalUser;
        // The banner is created in code and appended to mainLayout after the layout's own
        // children. The pause, resume and destroy calls below pass the lifecycle on to it.
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.BANNER);
        // Поиск вью на которое будет добавлено рекламное объявление
        LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
        // Размещение рекламного блока в текущей разметке
        layout.addView(adView);
        // Загрузка рекламного блока
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
    @Override
    public void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The popup can start another MyDialogs, whose onCreate overwrites the static field.
        // Coming back to this screen points it here again, before the fragment uses it.
        context = this;
        adView.resume();
    }

    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.my, menu);

        // The pager is set up here rather than in onCreate, so the first list load starts only
        // once the options menu exists. The search listeners need both mSectionsPagerAdapter and
        // menu, and those exist by the time any item can be selected.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.show_search:
                // Closes the bar only when it is open and the query is empty. Example: the first
                // press opens it. Typing "abc" makes close_search false. A second press takes the
                // else branch, and the third press closes the bar.
                if(show_search && close_search){
                    show_search = false;
                    actionBar.setDisplayShowCustomEnabled(false);
                    menu.getItem(0).setIcon(R.drawable.ic_top_search).setTitle("Поиск");
                    menu.getItem(1).setVisible(true);
                } else {
                    // Inflating the layout again gives a new, empty EditText each time this branch
                    // runs, so listeners are added to the new view and never to an old one.
                    actionBar.setCustomView(R.layout.top_search);
                    actionBar.setDisplayShowCustomEnabled(true);

                    final EditText viewSearch = (EditText) actionBar.getCustomView().findViewById(R.id.search_top);

                    viewSearch.setImeActionLabel("Поиск", EditorInfo.IME_ACTION_SEARCH);
                    viewSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {      //события при нажатии клавиш
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                            // The keyboard's search key applies the query the same way the
                            // TextWatcher below does.
                            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                String qSearch = ""+viewSearch.getText();
                                Log.d("globalSearch", "q: " + qSearch);
                                // An empty query shows the back icon. A non-empty one shows the
                                // cancel icon, whose next press clears the query.
                                close_search = qSearch.length() == 0;
                                mSectionsPagerAdapter.qSearch = qSearch;
                                // Setting the same adapter again makes the pager drop its page and
                                // call getItem, so a new fragment loads with the new query.
                                mViewPager.setAdapter(mSectionsPagerAdapter);
                                mViewPager.setCurrentItem(0);
                                menu.getItem(0).setIcon(close_search ? R.drawable.ic_top_next:R.drawable.ic_top_cancel).setTitle(close_search ? "Назат":"Отмена");
                                return true;
                            }
                            return false;
                        }
                    });

                    show_search = true;
                    menu.getItem(0).setIcon(R.drawable.ic_top_next).setTitle("Назат");
                    menu.getItem(1).setVisible(false);

                    // Runs on every edit, so each keystroke rebuilds the page and starts a new
                    // load.
                    viewSearch.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {}

                        @Override
                        public void afterTextChanged(Editable s) {
                            String qSearch = ""+s;
                            Log.d("globalSearch", "q: "+qSearch);
                            close_search = qSearch.length() == 0;
                            mSectionsPagerAdapter.qSearch = qSearch;
                            mViewPager.setAdapter(mSectionsPagerAdapter);
                            mViewPager.setCurrentItem(0);
                            menu.getItem(0).setIcon(close_search ? R.drawable.ic_top_next:R.drawable.ic_top_cancel).setTitle(close_search ? "Назат":"Отмена");
                        }
                    });

                    // Focuses the field and forces the soft keyboard open so typing can start at
                    // once.
                    viewSearch.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);

                    // Reached on the second press in the example above. setText("") fires
                    // afterTextChanged with an empty string, which clears the adapter's query and
                    // reloads the unfiltered list. The bar stays open showing the back icon, so
                    // the next press closes it.
                    if (!close_search){
                        viewSearch.setText("");
                        close_search = true;
                    }
                }

                break;
            case R.id.show_menu:
                // Anchored to the action bar view of the show_menu item.
                PopupMenu popup = new PopupMenu(context, findViewById(R.id.show_menu));
                popup.getMenuInflater().inflate(R.menu.top, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Bundle setInfo;
                        switch (item.getItemId()){
                            case R.id.videoFriends:
                                setInfo = new Bundle();
                                setInfo.putInt("user", user);
                                startActivity(new Intent(context, MyFriends.class).putExtras(setInfo));
                                break;
                            case R.id.videoClubs:
                                setInfo = new Bundle();
                                setInfo.putInt("user", user);
                                startActivity(new Intent(context, MyGroups.class).putExtras(setInfo));
                                break;
                            case R.id.videoDialog:
                                setInfo = new Bundle();
                                // Only "type" is passed, because onCreate takes the user id from
                                // preferences in any case.
                                setInfo.putString("type", "dialogs");
                                startActivity(new Intent(context, MyDialogs.class).putExtras(setInfo));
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
                                        public void onClick(DialogInterface dialog, int which) {
                                            String link = ""+((EditText) view.findViewById(R.id.editText)).getText();
                                            if (link.length() == 0) Toast.makeText(context, "Заполните поле", Toast.LENGTH_LONG).show();
                                            else {
                                                // Example: "video-123_456" gives type "video", owner
                                                // "-123" and item "456". "wall5_7" gives "wall", "5"
                                                // and "7". The digit groups may also match empty
                                                // strings, as in "video_".
                                                Matcher matcher = Pattern.compile("(wall|video)(-?[0-9]*)_([0-9]*)").matcher(link);
                                                if (matcher.find()) {
                                                    String type = matcher.group(1);
                                                    String ownerID = matcher.group(2);
                                                    String itemID = matcher.group(3);
                                                    if ("video".equals(type)) {
                                                        try {
                                                            // Loads the video by owner and item id strings,
                                                            // without parsing them here.
                                                            new LoadVideo(context).execute(ownerID, itemID);
                                                        } catch (Exception error){
                                                            Toast.makeText(context, "error: "+error, Toast.LENGTH_LONG).show();
                                                        }
                                                    } else if ("wall".equals(type)){
                                                        try {
                                                            // Integer.parseInt throws when a digit group is
                                                            // empty or too large. The catch below turns that
                                                            // into a toast instead of a crash.
                                                            Bundle setInfo = new Bundle();
                                                            setInfo.putInt("user", Integer.parseInt(ownerID));
                                                            setInfo.putInt("type", Integer.parseInt(itemID));
                                                            setInfo.putBoolean("im", false);
                                                            setInfo.putString("title", "Запись со стены");
                                                            startActivity(new Intent(context, MyImVideo.class).putExtras(setInfo));
                                                        } catch (Exception error){
                                                            Toast.makeText(context, "error: "+error, Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                } else {
                                                    // Text that contains no wall or video id is passed
                                                    // to GetType unchanged.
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
        return super.onOptionsItemSelected(item);
    }
    /**
     * Has a single page, and its public qSearch is written by the search listeners just before
     * they set the adapter on the pager again.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        public String qSearch = "";
        public int position = -1;
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            Log.d("getItem", "ok get Item");
            if (this.position == -1){
                this.position = position;
            }
            // Each call makes a fresh fragment carrying the current qSearch as "q". Because it
            // travels in the arguments, the query also survives when the fragment is recreated.
            fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putString("q", qSearch);
            fragment.setArguments(args);
            this.position = -1;
            return fragment;
        }
        @Override
        public int getCount() {
            // One page only, so the pager serves just to host and rebuild the list fragment.
            return 1 ;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }
    /**
     * Static, so it reaches the activity only through the static context field, both for Dialogs
     * and for starting MyImVideo.
     */
    public static class PlaceholderFragment extends Fragment {
        ListView listView;
        TextView textView;
        ProgressBar progressBar;
        SwipeRefreshLayout swipeLayout;
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_my, container, false);
            Bundle get = getArguments();
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            listView = (ListView) rootView.findViewById(R.id.audio);
            textView = (TextView) rootView.findViewById(R.id.nullResult);

            // Starts with only the spinner visible. The list or the empty-result text appears once
            // the first load reports back.
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);

            swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

            // A final copy so the refresh listener can reuse the query this fragment was built
            // with.
            final String FINALq = get.getString("q");

            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The swipe indicator shows progress during a refresh, so the centre spinner
                    // is hidden and the current list stays visible. This load passes true where
                    // the first load passes false.
                    progressBar.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.GONE);
                    new Dialogs(FINALq, true, new Dialogs.OnLoadListener() {
                        @Override
                        public void onLoad(final Dialogs.SetView view, final ArrayList<HashMap<String, String>> result) {
                            // A null view means there is nothing to show, so the nullResult text
                            // replaces the list.
                            if (view == null) {
                                textView.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.GONE);
                            } else {
                                listView.setAdapter(view);
                                listView.setVisibility(View.VISIBLE);
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                        Bundle set = new Bundle();
                                        // Rows come from the result list at the clicked index. The
                                        // id must parse as an int. A type of "chat" becomes 0 and
                                        // any other value becomes 1, for example "user" gives 1.
                                        set.putInt("user", Integer.parseInt(result.get(i).get("id")));
                                        set.putString("title", "Диалог: " + result.get(i).get("name"));
                                        set.putInt("type", result.get(i).get("type").equals("chat") ? 0 : 1);
                                        set.putString("icon", result.get(i).get("photo"));
                                        startActivity(new Intent(context, MyImVideo.class).putExtras(set));
                                    }
                                });
                            }
                            progressBar.setVisibility(View.GONE);
                            // Stops the swipe indicator after either outcome.
                            swipeLayout.setRefreshing(false);
                        }
                    }, context).execute();
                }
            });

            // First load with this fragment's query. It uses the same callback shape as a refresh
            // but leaves the list hidden when the result is empty.
            new Dialogs(get.getString("q"), false, new Dialogs.OnLoadListener() {
                @Override
                public void onLoad(Dialogs.SetView view, final ArrayList<HashMap<String, String>> result) {
                    // The list is already hidden from setup, so only the empty-result text needs
                    // showing.
                    if (view == null) {
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setAdapter(view);
                        listView.setVisibility(View.VISIBLE);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                Bundle set = new Bundle();
                                set.putInt("user", Integer.parseInt(result.get(i).get("id")));
                                set.putString("title", "Диалог: " + result.get(i).get("name"));
                                set.putString("icon", result.get(i).get("photo"));
                                set.putInt("type", result.get(i).get("type").equals("chat") ? 0 : 1);
                                startActivity(new Intent(context, MyImVideo.class).putExtras(set));
                            }
                        });
                    }
                    // Hides the spinner in both the empty and non-empty cases.
                    progressBar.setVisibility(View.GONE);
                }
            }, context).execute();

            return rootView;
        }
    }
}
