/*
 * Loads a list of friends in the background and wraps it in a list adapter. doInBackground picks a
 * source by type. Online friends are ids from friends.getOnline, looked up in the local friends
 * table. Suggestions and a user's friends are read from that table when rows are cached; otherwise
 * they are fetched from friends.getSuggestions or friends.get and written back to it. A non-empty
 * query then narrows the result by name and, when fewer than six entries match, appends a header
 * entry and users.search results; API errors open MyLogin or MyVK through publishProgress.
 */
package com.vk.video;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;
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
 * Загружает друзей: список, онлайн, рекомендации и списки друзей
 */

public class Friends extends AsyncTask<Void, Boolean, ArrayList<HashMap<String, String>>>
{

    /**
     * type 1 selects online friends, 2 suggestions, and any other value a user's friends; album,
     * when nonzero, keeps only cached friends whose lists contain that id, or is sent to the API
     * as list_id.
     */
    private int type = 0, user = 0, album = 0;
    /**
     * Search text; null or empty skips both the name filter and users.search.
     */
    private String q = "";
    /**
     * True skips the cached rows and goes straight to the API for the non-online types; type 1
     * never reads it.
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
     * The adapter is null when the result is null or empty; the raw items are passed either way.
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
     * @param _album    айди списка
     * @param _q        запрос поиска
     * @param _internet true - только через интернет
     * @param _onLoad   - в конце
     */
    public Friends(int _type, int _user, int _album, String _q, boolean _internet, OnLoadListener _onLoad, Context _context)
    {
        type = _type;
        user = _user;
        album = _album;
        onLoad = _onLoad;
        context = _context;
        internet = _internet;
        q = _q;

        // The database is opened on the calling thread so that doInBackground can use it directly;
        // no other method reopens it.
        db = new Sql(context).getWritableDatabase();
        VK = new VK(context);

        Log.d("Friends.class", "type: " + type + ", user: " + user + ", album: " + album + ", q: " + q);
    }

    /**
     * Runs on the main thread for the publishProgress calls in the error paths: true opens MyVK,
     * false opens MyLogin, which happens when the error carried a redirect_uri saved under
     * "tourl".
     */
    @Override
    protected void onProgressUpdate(Boolean... booleans)
    {
        context.startActivity(new Intent(context, booleans[0] ? MyVK.class : MyLogin.class));
    }

    /**
     * Получение друзей
     * @param voids не используются
     * @return друзья
     */
    @Override
    protected ArrayList<HashMap<String, String>> doInBackground(Void... voids)
    {
        ArrayList<HashMap<String, String>> _return = new ArrayList<HashMap<String, String>>();
        ArrayList<HashMap<String, String>> searchArray = new ArrayList<HashMap<String, String>>();

        // Only type 1 has its own case; every other value, including 0 and 2, takes the default
        // branch.
        switch (type)
        {
            case 1:
                // Для друзей онлайн: список id берётся из API, данные о друзьях - из БД
                List<NameValuePair> params = new ArrayList<NameValuePair>();

                // A null reply makes getJSONArray below throw; the handler's own lookup then
                // throws too and is ignored, so the result stays empty.
                JSONObject friends  = VK.api("friends.getOnline", params);
                try
                {
                    JSONArray items = friends.getJSONArray("response");

                    ArrayList<String> sql = new ArrayList<String>();
                    // Each online id becomes one clause, e.g. ids 5 and 9 give the selection "id =
                    // 5 OR id = 9".
                    for (int i = 0; i < items.length(); i++)
                        sql.add("id = " + items.getInt(i));

                    // Пустое условие вернуло бы всех друзей из БД
                    if (sql.isEmpty())
                        break;

                    // Rows are matched by id alone and ordered by stored position, so an online
                    // friend with no cached row is left out of the list.
                    Cursor cursor = db.query(
                            "friends",
                            null,
                            TextUtils.join(" OR ", sql),
                            null,
                            null,
                            null,
                            "position",
                            null);

                    if (cursor.moveToFirst())
                    {
                        do
                        {
                            // A row that fails to decode is skipped rather than ending the loop.
                            try
                            {
                                HashMap<String, String> item = new HashMap<String, String>();
                                item.put("name", URLDecoder.decode(cursor.getString(cursor.getColumnIndex("name")), "UTF-8"));
                                item.put("photo_100", URLDecoder.decode(cursor.getString(cursor.getColumnIndex("photo_100")), "UTF-8"));
                                item.put("id", "" + cursor.getInt(cursor.getColumnIndex("id")));
                                _return.add(item);
                            }
                            catch (Exception ignored){}
                        }
                        while (cursor.moveToNext());
                    }
                    cursor.close();

                }
                catch (Exception e)
                {
                    try
                    {
                        // Reached when the reply has no readable response array; if it has no
                        // error object either, this exception is ignored and the method goes on
                        // with the items collected so far.
                        JSONObject errorObject = friends.getJSONObject("error");

                        if (errorObject.has("redirect_uri"))
                            context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("tourl", errorObject.getString("redirect_uri")).commit();

                        // With a redirect_uri the flag is false and MyLogin opens; without one it
                        // is true and MyVK opens. Returning here also skips the search step.
                        publishProgress(!errorObject.has("redirect_uri"));
                        db.close();
                        return new ArrayList<HashMap<String, String>>();
                    }
                    catch (Exception ignored){}
                }
                break;

            default:
                // rec "2" marks cached suggestions and "1" every other kind, which keeps the two
                // caches apart for the same owner.
                Cursor cursor = db.query(
                        "friends",
                        null,
                        "owner_id = ? AND rec = ?",
                        new String[]{"" + user, (type == 2 ? "2" : "1")},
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
                        try
                        {
                            HashMap<String, String> item = new HashMap<String, String>();
                            item.put("name", URLDecoder.decode(cursor.getString(cursor.getColumnIndex("name")), "UTF-8"));
                            item.put("photo_100", URLDecoder.decode(cursor.getString(cursor.getColumnIndex("photo_100")), "UTF-8"));
                            item.put("id", "" + cursor.getInt(cursor.getColumnIndex("id")));
                            // With a list chosen, the row's lists column is parsed as a JSON array
                            // of list ids and the friend is kept only if album is among them; with
                            // album 0 every row is kept.
                            if(album != 0){
                                JSONArray lists = new JSONArray(cursor.getString(cursor.getColumnIndex("lists")));
                                for (int n = 0; n < lists.length(); n++){
                                    if(album == lists.getInt(n)){
                                        _return.add(item);
                                    }
                                }
                            } else {
                                _return.add(item);
                            }
                        }
                        catch (Exception ignored){}
                    }
                    while (cursor.moveToNext());
                    cursor.close();
                }
                else
                {
                    // Reached when nothing is cached for this owner and rec, or when internet
                    // forced a refresh.
                    cursor.close();
                    // INTERNET
                    internet = false;

                    List<NameValuePair> params2 = new ArrayList<NameValuePair>();

                    // Suggestions ask for up to 50 entries with the mutual filter and no user_id;
                    // friends.get is ordered by hints and, with a nonzero album, limited to that
                    // list.
                    if (type == 2)
                    {
                        params2.add(new BasicNameValuePair("filter", "mutual"));
                        params2.add(new BasicNameValuePair("count",  "50"));
                    }
                    else
                    {
                        params2.add(new BasicNameValuePair("user_id", "" + user));
                        params2.add(new BasicNameValuePair("order", "hints"));

                        if (album != 0)
                            params2.add(new BasicNameValuePair("list_id", "" + album));
                    }

                    // photo_100 is requested so that every item, and every cached row, has an
                    // avatar URL, and lists so that the cache can be filtered by friend list.
                    params2.add(new BasicNameValuePair("fields", "photo_100,lists"));

                    JSONObject reply = VK.api(type == 2 ? "friends.getSuggestions" : "friends.get", params2);
                    if (reply != null)
                    {
                        try
                        {
                            // Counts from 1 in reply order, so reading the cache ordered by
                            // position returns friends as the API gave them; the third friend gets
                            // position 3.
                            int posID = 1;
                            JSONObject mainObject = reply.getJSONObject("response");
                            JSONArray array = mainObject.getJSONArray("items");

                            // Once the API has answered, the cached rows for this owner and rec
                            // are cleared before the refill. A friend list's load keeps them: it
                            // holds only that list's members, updated in place.
                            if(album == 0) {
                                db.execSQL("DELETE FROM friends WHERE owner_id = '" + user + "' AND rec = '" + (type == 2 ? "2" : "1") + "';");
                            }

                            for (int i = 0; i < array.length(); i++)
                            {
                                HashMap<String, String> item = new HashMap<String, String>();
                                JSONObject friend = array.getJSONObject(i);

                                // The item keeps the raw name and photo URL, while the cached copy
                                // below is URL-encoded and decoded with UTF-8 when read back.
                                item.put("name", friend.getString("first_name") + " " + friend.getString("last_name"));
                                item.put("photo_100", friend.getString("photo_100"));
                                item.put("id", "" + friend.getInt("id"));
                                _return.add(item);

                                //database
                                ContentValues cv = new ContentValues();
                                cv.put("name",      URLEncoder.encode(friend.getString("first_name") + " " + friend.getString("last_name")));
                                cv.put("photo_100", URLEncoder.encode(friend.getString("photo_100")));
                                cv.put("id",        friend.getInt("id"));
                                cv.put("position",  posID);
                                cv.put("rec",       type == 2 ? "2" : "1");
                                posID++;
                                // A friend without a lists field is cached with an empty array,
                                // which matches no nonzero album.
                                cv.put("lists",     friend.has("lists") ? friend.getJSONArray("lists").toString() : "[]");
                                cv.put("owner_id",  "" + user);

                                // When the insert fails and returns -1, the row with that id is
                                // updated instead, taking this owner, rec, position and lists.
                                if (db.insert("friends", null, cv) == -1)
                                    db.update("friends", cv, "id = ?", new String[] { "" + friend.get("id") });
                            }
                        }
                        catch (Exception e)
                        {
                            try
                            {
                                // Same handling as for online friends: the redirect_uri is stored,
                                // an activity opens and an empty list is returned.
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
        }

        Log.d("search", q + " = s");

        // Search runs only when there is text and at least one loaded item; otherwise the loaded
        // list is returned unfiltered.
        if (q != null && q.length() != 0 && _return.size() != 0)
        {
            for (int i = 0; i < _return.size(); i++)
            {
                // lastIndexOf above -1 means the query occurs anywhere in the name, compared in
                // lower case; e.g. "ann" matches a name containing "Anna".
                if (_return.get(i).get("name").toLowerCase().lastIndexOf(q.toLowerCase()) > -1)
                    searchArray.add(_return.get(i));
            }

            // Fewer than six local matches trigger a global users.search for up to 40 people; with
            // six or more, only local matches are returned.
            if (6 > searchArray.size())
            {
                List<NameValuePair> params2 = new ArrayList<NameValuePair>();
                params2.add(new BasicNameValuePair("q", q));
                params2.add(new BasicNameValuePair("sort", "0"));
                params2.add(new BasicNameValuePair("count", "40"));
                params2.add(new BasicNameValuePair("fields", "photo_100"));

                JSONObject reply = VK.api("users.search", params2);
                if (reply != null)
                {
                    try
                    {
                        JSONObject mainObject = reply.getJSONObject("response");
                        JSONArray array = mainObject.getJSONArray("items");

                        // The header entry carries only id "1", which SetView recognises and draws
                        // with the title layout, between the local matches and the search results.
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

                            item.put("name", found.getString("first_name") + " " + found.getString("last_name"));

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

            // From here the result holds only matches and search results, so an unmatched query
            // with no search results yields an empty list.
            _return = searchArray;
        }

        db.close();
        return _return;
    }

    @Override
    protected void onPostExecute(ArrayList<HashMap<String, String>> _items)
    {
        super.onPostExecute(_items);
        // An empty or null result gives a null adapter, so the listener has to check before
        // attaching it.
        onLoad.onLoad((_items != null && _items.size() != 0 ? new SetView(_items) : null), _items);
    }

    /**
     * Turns the list of maps into rows, using the enclosing task's context to inflate layouts and
     * load images.
     */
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
            // The position doubles as the row id, since the items carry their id only as a string
            // field.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            HashMap<String, String> item = (HashMap<String, String>) getItem(i);

            // A null entry returns the passed view unchanged.
            if (item == null) return view;

            // An item with id "1" is drawn as a header with no text; any other gets its name and
            // photo_100 image, with ic_launcher shown if the image fails to load.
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
