/*
 * Loads a user's communities of one kind (pages, groups or events) in the background and wraps
 * them in a list adapter. doInBackground reads the local groups table by owner and kind. When
 * nothing is cached or internet is set, it calls groups.get instead and rewrites the cache. A
 * non-empty query then filters by name and, when fewer than six entries match, appends a header
 * entry and groups.search results; API errors open MyLogin or MyVK via publishProgress, and
 * onPostExecute passes an adapter and the items to the listener.
 */
package com.vk.video;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Загружает сообщества: страницы, группы и мероприятия
 */

public class Groups extends AsyncTask<Void, Boolean, ArrayList<HashMap<String, String>>>
{
    /**
     * type 1 selects groups, 2 events, and 0 or any other value pages.
     */
    private int type = 0, user = 0;
    private String q = "";
    /**
     * True bypasses the cached rows and fetches from the API.
     */
    private boolean internet = false;
    private Context context;
    private OnLoadListener onLoad;
    private VK VK;
    /**
     * Opened in the constructor and closed by doInBackground before it returns, so one instance
     * serves a single execution.
     */
    public SQLiteDatabase db;

    /**
     * The adapter is null for a null or empty result; the raw items are passed either way.
     */
    interface OnLoadListener
    {
        void onLoad(SetView adapter, ArrayList<HashMap<String, String>> items);
    }

    /**
     * Конструктор
     *
     * @param _type     тип
     * @param _user     айди пользователя
     * @param _context  контекст
     * @param _q        запрос поиска
     * @param _internet true - только через интернет
     * @param _onLoad   - в конце
     */
    public Groups(int _type, int _user, String _q, boolean _internet, OnLoadListener _onLoad, Context _context)
    {
        type = _type;
        user = _user;
        onLoad = _onLoad;
        context = _context;
        internet = _internet;
        q = _q;

        db = new Sql(context).getWritableDatabase();
        VK = new VK(context);

        Log.d("Groups.class", "type: " + type + ", user: " + user + ", q: " + q);
    }

    /**
     * true opens MyVK; false opens MyLogin once a redirect_uri has been saved under "tourl".
     */
    @Override
    protected void onProgressUpdate(Boolean... booleans)
    {
        context.startActivity(new Intent(context, booleans[0] ? MyVK.class : MyLogin.class));
    }

    /**
     * Получение
     * @param voids не используются
     * @return группы
     */
    @Override
    protected ArrayList<HashMap<String, String>> doInBackground(Void... voids)
    {
        ArrayList<HashMap<String, String>> _return = new ArrayList<HashMap<String, String>>();
        ArrayList<HashMap<String, String>> searchArray = new ArrayList<HashMap<String, String>>();

        String stringType = "page";
        // Kind as stored in the type column: 1 gives "group", 2 "event", anything else "page"; the
        // read and the delete below both filter on it.
        switch (type){
            case 1: stringType = "group"; break;
            case 2: stringType = "event"; break;
        }

        // Cached rows for this owner and kind come back ordered by position, which replays the
        // order the API returned them in.
        Cursor cursor = db.query(
                "groups",
                null,
                "owner_id = ? AND type = ?",
                new String[]{"" + user, stringType},
                null,
                null,
                "position",
                null);

        // DATABASE
        // Если в базе данных присутсвует параметр можно спокойно отправить на экран
        if (cursor.moveToFirst() && !internet)
        {
            do
            {
                // A row that fails to decode is skipped rather than ending the loop.
                try
                {
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("name", URLDecoder.decode(cursor.getString(cursor.getColumnIndex("title")), "UTF-8"));
                    item.put("photo_100", URLDecoder.decode(cursor.getString(cursor.getColumnIndex("photo_100")), "UTF-8"));
                    item.put("id", "" + cursor.getInt(cursor.getColumnIndex("id")));
                    _return.add(item);
                }
                catch (Exception ignored){}
            }
            while (cursor.moveToNext());
            cursor.close();
        }
        else
        {
            // Reached when the cache has no rows for this owner and kind, or when internet forced
            // a refresh.
            cursor.close();
            // INTERNET
            internet = false;

            List<NameValuePair> params2 = new ArrayList<NameValuePair>();
            params2.add(new BasicNameValuePair("user_id", "" + user));
            // The loop below reads name, photo_100 and type from each item, which extended 1
            // requests; at most 100 are asked for, and the filter uses the plural form of the
            // kind.
            params2.add(new BasicNameValuePair("extended", "1"));
            params2.add(new BasicNameValuePair("count", "100"));
            String filter = "publics";
            switch (type){
                case 1: filter = "groups"; break;
                case 2: filter = "events"; break;
            }
            params2.add(new BasicNameValuePair("filter", filter));

            JSONObject reply = VK.api("groups.get", params2);
            if (reply != null)
            {
                try
                {
                    // Positions start at 1 in reply order; the fourth community gets 4.
                    int posID = 1;
                    JSONObject mainObject = reply.getJSONObject("response");
                    JSONArray array = mainObject.getJSONArray("items");

                    // Once the API has answered, all cached rows of this owner and type are removed
                    // before the list is refilled.
                    db.execSQL("DELETE FROM groups WHERE owner_id = '" + user + "' AND type = '" + stringType + "';");

                    for (int i = 0; i < array.length(); i++)
                    {
                        HashMap<String, String> item = new HashMap<String, String>();
                        JSONObject group = array.getJSONObject(i);

                        item.put("name", group.getString("name"));
                        item.put("photo_100", group.getString("photo_100"));
                        item.put("id", "" + group.getInt("id"));
                        _return.add(item);

                        //database
                        ContentValues cv = new ContentValues();
                        cv.put("title",      URLEncoder.encode(group.getString("name")));
                        cv.put("photo_100", URLEncoder.encode(group.getString("photo_100")));
                        cv.put("id",        group.getInt("id"));
                        cv.put("position",  posID);
                        // The cached type is the value the API reports for each community, so a
                        // later read finds a row only when that value equals stringType.
                        cv.put("type",       group.getString("type"));
                        posID++;
                        cv.put("owner_id",  "" + user);

                        // When the insert fails and returns -1, the row with that id is updated
                        // instead, moving it to this owner, position and type.
                        if (db.insert("groups", null, cv) == -1)
                            db.update("groups", cv, "id = ?", new String[] { "" + group.get("id") });
                    }
                }
                catch (Exception e)
                {
                    try
                    {
                        // Runs when no response items could be read; without an error object this
                        // exception is ignored and the items gathered so far are kept.
                        JSONObject errorObject = reply.getJSONObject("error");

                        if (errorObject.has("redirect_uri"))
                            context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("tourl", errorObject.getString("redirect_uri")).commit();

                        // With a redirect_uri, the flag is false and MyLogin opens; without one,
                        // MyVK opens. The empty list returned here skips the search step.
                        publishProgress(!errorObject.has("redirect_uri"));
                        db.close();
                        return new ArrayList<HashMap<String, String>>();
                    }
                    catch (Exception ignored){}
                }
            }
        }

        Log.d("search", q + " = s");

        // Search needs text and at least one loaded community; otherwise the loaded list is
        // returned as is.
        if (q != null && q.length() != 0 && _return.size() != 0)
        {
            for (int i = 0; i < _return.size(); i++)
            {
                // Case-insensitive substring match on the community name, e.g. "run" matches
                // "Morning Runners".
                if (_return.get(i).get("name").toLowerCase().lastIndexOf(q.toLowerCase()) > -1)
                    searchArray.add(_return.get(i));
            }

            // Fewer than six local matches add a global groups.search for up to 40 communities;
            // six or more keep only the local matches.
            if (6 > searchArray.size())
            {
                List<NameValuePair> params2 = new ArrayList<NameValuePair>();
                params2.add(new BasicNameValuePair("q", q));
                params2.add(new BasicNameValuePair("sort", "3"));
                params2.add(new BasicNameValuePair("count", "40"));

                JSONObject reply = VK.api("groups.search", params2);
                if (reply != null)
                {
                    try
                    {
                        JSONObject mainObject = reply.getJSONObject("response");
                        JSONArray array = mainObject.getJSONArray("items");

                        // A header entry with only id "1" goes before the search results and is
                        // drawn by SetView with the title layout.
                        if (array.length() != 0)
                        {
                            HashMap<String, String> item = new HashMap<String, String>();

                            item.put("id", "1");
                            searchArray.add(item);
                        }

                        for (int i = 0; i < array.length(); i++)
                        {
                            HashMap<String, String> item = new HashMap<String, String>();
                            JSONObject found = array.getJSONObject(i);

                            item.put("name", found.getString("name"));

                            item.put("photo_100", found.getString("photo_100"));
                            item.put("id", "" + found.getInt("id"));
                            searchArray.add(item);
                        }
                    }
                    catch (Exception e)
                    {
                        try
                        {
                            JSONObject errorObject = reply.getJSONObject("error");

                            if (errorObject.has("redirect_uri"))
                                context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("tourl", errorObject.getString("redirect_uri")).commit();

                            publishProgress(!errorObject.has("redirect_uri"));
                            db.close();
                            return new ArrayList<HashMap<String, String>>();
                        }
                        catch (Exception ignored){}
                    }
                }
            }

            // Only matches and search results remain, and this list may be empty.
            _return = searchArray;
        }

        db.close();
        return _return;
    }

    @Override
    protected void onPostExecute(ArrayList<HashMap<String, String>> _items)
    {
        super.onPostExecute(_items);
        // The listener receives null instead of an adapter when nothing was loaded.
        onLoad.onLoad((_items != null && _items.size() != 0 ? new SetView(_items) : null), _items);
    }

    class SetView extends BaseAdapter
    {
        private ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

        public SetView(ArrayList<HashMap<String, String>> _items)
        {
            items = _items;
        }

        @Override
        public int getCount()
        {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int i)
        {
            return items.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            // The position doubles as the row id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            HashMap<String, String> item = (HashMap<String, String>) getItem(i);

            if (item == null) return view;

            // An item with id "1" is drawn as a header; any other shows its name and photo_100
            // image, with ic_launcher if loading fails.
            if (item.containsKey("id") && item.get("id").equals("1"))
            {
                view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.title, viewGroup, false);
            }
            else
            {
                view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_other, viewGroup, false);
                ((TextView) view.findViewById(R.id.item_name)).setText(item.get("name"));

                Picasso.with(context).load(item.get("photo_100")).error(R.drawable.ic_launcher).into(((ImageView) view.findViewById(R.id.item_photo)));
            }

            return view;
        }
    }
}
