/*
 * Loads a list of videos in the background, either from the local "video" table or from API calls,
 * and hands it to a listener together with a list adapter. The constructor stores the request
 * parameters and opens the database. doInBackground picks a source by type: wall posts (1),
 * message history (1000), a single post (5000), or the video list of an owner or user (any other
 * value). The wall and default branches return cached rows unless internet is set or none are
 * stored, and they write fresh replies back to the table. A non-empty q then filters by title and
 * may append search results. onPostExecute wraps the list in SetView, while API errors start
 * another activity through onProgressUpdate.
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
 * Progress values are single booleans used only to choose which activity to start after an API
 * error; the result is a list of maps keyed title, duration, photo_100, id and owner_id.
 */
public class Video extends AsyncTask<Void, Boolean, ArrayList<HashMap<String, String>>> {

    //= 0 video.get, = 1 wall.get, = 2 video.getUserVideos, = 1000 messages.getHistory, = 5000 wall.getById
    private int type = 0;

    /**
     * Sent as owner_id, user_id or chat_id depending on type, and also used as the wall or rec
     * value that cached rows are filtered by.
     */
    private int user = 0;

    /**
     * When non-zero in the default branch it is also sent as album_id, and the cache is filtered
     * by album_id instead of owner.
     */
    private int album = 0;

    /**
     * Null or empty skips the title filter and the extra search after loading.
     */
    private String q = "";

    private Context context;

    private VK VK;

    //обработчик onLoad
    private OnLoadListener onLoad;

    /**
     * Called from onPostExecute, so on the UI thread, with a null adapter whenever the list is
     * null or empty.
     */
    interface OnLoadListener {
        void onLoad(SetView set, ArrayList<HashMap<String, String>> array);
    }

    //показать информацию из интернета
    private boolean internet = false;

    //база с таблицей video
    public SQLiteDatabase db;

    /**
     * _album means different things by type. For 1000 it only chooses chat_id (0) or user_id
     * (non-zero). For 5000 it is the post number. Elsewhere it filters by album. _internet set to
     * true skips the cached rows and forces a request.
     */
    public Video(int _type, int _user, int _album, String _q, boolean _internet, OnLoadListener _onLoad, Context _context){
        type = _type;
        user = _user;
        album = _album;
        onLoad = _onLoad;
        context = _context;
        internet = _internet;
        q = _q;

        // doInBackground closes this database on every return path, so one instance cannot run a
        // second load.
        db = new Sql(context).getWritableDatabase();

        VK = new VK(context);

        Log.d("Video.class", "type: "+type+", user: "+user+", album: "+album+", q: "+q);
    }

    //распарсить
    private ArrayList<HashMap<String, String>> parseAttach(JSONArray list, boolean sql){
        final ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        // posID numbers only the video attachments, and only when sql is true, so positions run
        // across posts. For example, two videos in the first post and one in the second get
        // positions 1, 2 and 3.
        for(int i = 0, posID = 1; i < list.length(); i++){
            // Any failure inside one post skips the rest of that post's attachments, but the loop
            // carries on with the next post.
            try{
                final JSONObject post = list.getJSONObject(i);
                if(post.has("attachments")){
                for(int n = 0; n < post.getJSONArray("attachments").length(); n++) {
                    JSONObject attachment =  post.getJSONArray("attachments").getJSONObject(n);
                    Log.d("post", ""+attachment);
                    if("video".equals( attachment.getString("type") )){


                        final HashMap<String, String> item = new HashMap<String, String>();

                        //поулчить информацию
                        final JSONObject video = attachment.getJSONObject("video");

                        item.put("title", video.getString("title"));
                        item.put("duration", ""+video.getInt("duration"));
                        // The photo_130 URL is stored under photo_100, which is the key SetView
                        // loads the thumbnail from.
                        item.put("photo_100", video.getString("photo_130"));
                        item.put("id", ""+video.getInt("id"));
                        item.put("owner_id", ""+ video.getInt("owner_id") );

                        result.add(item);
                        if(sql){
                            final ContentValues cv = new ContentValues();
                            // Title and photo URL are stored URL-encoded, and the cache readers
                            // decode them as UTF-8.
                            cv.put("title", URLEncoder.encode(video.getString("title")));
                            cv.put("id", video.getInt("id"));
                            // The wall column holds the owner passed in, and it is what the type 1
                            // cache query and delete match on.
                            cv.put("wall", user);
                            cv.put("position", posID++);
                            cv.put("rec", 1);
                            //10 - нет mp4_240
                            cv.put("vk", ((video.has("files")) ? ((video.getJSONObject("files").has("mp4_240")) ? 1 : 10) : 1));
                            cv.put("photo_130", URLEncoder.encode(video.getString("photo_130")));
                            // Videos without an album_id are stored under album 1.
                            cv.put("album_id", (video.has("album_id") ? video.getInt("album_id") :  1));


                            cv.put("owner_id", ""+ video.getInt("owner_id"));
                            cv.put("duration", video.getInt("duration"));

                            //добавляем
                            if(db.insert("video", null, cv) == -1){

                                db.update("video", cv, "id = ?", new String[]{""+video.get("id")});

                            }

                        }

                    }
                }
                }
            }catch (Exception error){
                Log.d("error", "parse error: "+error);
            }
        }

        return result;
    }

    //неавторизован
    protected void onProgressUpdate(Boolean... booleans) {

        // true, meaning the error had no redirect_uri, opens MyVK. false opens MyLogin after the
        // redirect has been saved under "tourl".
        context.startActivity(new Intent(context, booleans[0] ? MyVK.class : MyLogin.class));

    }


    protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {

        //вернуть этот массив
        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

        // Types 0 and 2 both fall to default, as does any value not listed.
        switch (type){

            case 1: {


                //получить из базы
                final Cursor query = db.query("video", null, "wall = ?", new String[]{""+user}, null, null, "position", null);

                // An empty cache also falls through to the request, even when internet is false. A
                // row that fails to decode is skipped silently.
                if( query.moveToFirst() && !internet ){
                    do{

                        try{
                            final HashMap<String, String> item = new HashMap<String, String>();

                            item.put("title", URLDecoder.decode(query.getString(query.getColumnIndex("title")), "UTF-8") );
                            item.put("photo_100", URLDecoder.decode(query.getString(query.getColumnIndex("photo_130")), "UTF-8") );
                            item.put("duration", ""+( query.getInt(query.getColumnIndex("duration")) ) );
                            item.put("id", ""+(query.getInt(query.getColumnIndex("id"))));
                            item.put("owner_id", ""+(query.getInt(query.getColumnIndex("owner_id"))));

                            result.add(item);

                        }catch (Exception e){}

                    }while(query.moveToNext());

                    query.close();
                    break;
                }
                query.close();

                final List <NameValuePair> listadd = new ArrayList<NameValuePair>();
                listadd.add(new BasicNameValuePair("owner_id", ""+user));
                listadd.add(new BasicNameValuePair("count", "200"));
                listadd.add(new BasicNameValuePair("filter", "all"));

                final JSONObject wall = VK.api("wall.get", listadd);

                //обновили уже
                internet = false;

                if(wall != null){

                    try{

                        // A reply without response.items throws here, and the catch treats the
                        // reply as an API error.
                        final JSONArray items = wall.getJSONObject("response").getJSONArray("items");

                        // This wall's cached rows are cleared only once the request has answered,
                        // so a failed refresh keeps them.
                        db.execSQL("DELETE FROM video WHERE wall = '"+user+"';");

                        result = parseAttach(items, true);

                    }catch (Exception e){
                        try{
                            // If the reply has no error object either, the exception is swallowed,
                            // and the branch ends with whatever result holds.
                            JSONObject errorObject = wall.getJSONObject("error");
                            if(errorObject.has("redirect_uri")) {
                                // The redirect is persisted before publishProgress, so it is
                                // stored before MyLogin is started.
                                context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("tourl", errorObject.getString("redirect_uri")).commit();
                            }
                            // The UI thread then opens the chosen activity, and the listener
                            // receives an empty list.
                            publishProgress(!errorObject.has("redirect_uri"));
                            db.close();
                            return new ArrayList<HashMap<String, String>>();
                        }catch (Exception error){}
                    }
                }

                break;
            }

            case 1000: {


                final List <NameValuePair> listadd = new ArrayList<NameValuePair>();

                listadd.add(new BasicNameValuePair("count", "200"));
                // album 0 sends the id as chat_id; any other value sends it as user_id.
                listadd.add(new BasicNameValuePair((album == 0 ? "chat_id" : "user_id"), "" + user));
                final JSONObject history = VK.api("messages.getHistory", listadd);

                if(history != null){

                    try{

                        final JSONArray items = history.getJSONObject("response").getJSONArray("items");

                        // Message results are never cached, so every type 1000 load makes a
                        // request.
                        result = parseAttach(items, false);

                        Log.d("res", "msg: "+result);

                    }catch (Exception e){
                        try{
                            JSONObject errorObject = history.getJSONObject("error");
                            if(errorObject.has("redirect_uri")) {
                                context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("tourl", errorObject.getString("redirect_uri")).commit();
                            }
                            publishProgress(!errorObject.has("redirect_uri"));
                            db.close();
                            return new ArrayList<HashMap<String, String>>();
                        }catch (Exception error){}
                    }
                }

                break;
            }

            case 5000: {


                final List <NameValuePair> listadd = new ArrayList<NameValuePair>();

                // Builds the post key as owner and post number joined by an underscore, e.g. user
                // 5 and album 12 give "5_12".
                listadd.add(new BasicNameValuePair("posts", user+"_"+album));

                final JSONObject post = VK.api("wall.getById", listadd);

                if(post != null){

                    try{

                        // Here the response is the array of posts itself, not an object holding
                        // items.
                        final JSONArray items = post.getJSONArray("response");

                        result = parseAttach(items, false);

                        Log.d("res", "msg: "+result);

                    }catch (Exception e){
                        try{
                            JSONObject errorObject = post.getJSONObject("error");
                            if(errorObject.has("redirect_uri")) {
                                context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("tourl", errorObject.getString("redirect_uri")).commit();
                            }
                            publishProgress(!errorObject.has("redirect_uri"));
                            db.close();
                            return new ArrayList<HashMap<String, String>>();
                        }catch (Exception error){}
                    }
                }

                break;
            }

            default: {

                final Cursor query;

                if (album != 0) {
                    query = db.query("video", null, "album_id = ?", new String[]{"" + album}, null, null, "position", null);
                } else {
                    // Type 2 rows store the requesting user in rec (set below), so they are found
                    // by rec. Type 0 rows are found by owner_id.
                    query = db.query("video", null, (type == 2 ? "rec" : "owner_id") + " = ?", new String[]{"" + user}, null, null, "position", null);
                }


                if (query.moveToFirst() && !internet) {
                    do {

                        try {
                            final HashMap<String, String> item = new HashMap<String, String>();

                            item.put("title", URLDecoder.decode(query.getString(query.getColumnIndex("title")), "UTF-8"));
                            item.put("photo_100", URLDecoder.decode(query.getString(query.getColumnIndex("photo_130")), "UTF-8"));
                            item.put("duration", "" + (query.getInt(query.getColumnIndex("duration"))) );
                            item.put("id", "" + (query.getInt(query.getColumnIndex("id"))));
                            item.put("owner_id", "" + (query.getInt(query.getColumnIndex("owner_id"))));

                            result.add(item);

                        } catch (Exception e) {
                        }

                    } while (query.moveToNext());

                    query.close();
                    break;
                }
                query.close();

                //обновили уже
                internet = false;


                final List <NameValuePair> listadd = new ArrayList<NameValuePair>();

                listadd.add(new BasicNameValuePair((type == 2 ? "user_id" : "owner_id"), "" + user));
                if (album != 0) listadd.add(new BasicNameValuePair("album_id", "" + album));

                final JSONObject reply = VK.api((type == 2 ? "video.getUserVideos" : "video.get"), listadd);

                if(reply != null){

                    try{

                        // Positions restart at 1 for every reply, so album loads overwrite the
                        // positions of rows they update.
                        int posID = 1;
                        final JSONArray items = reply.getJSONObject("response").getJSONArray("items");

                        // Album loads keep existing rows and rely on insert-or-update instead of
                        // clearing. Others are cleared only once the request has answered.
                        if (album == 0) {
                            db.execSQL("DELETE FROM " + "video" + " WHERE " + (type == 2 ? "rec" : "owner_id") + " = '" + user + "';");
                        }
                        // Each item is added to result before it is written. An exception partway
                        // through therefore leaves the earlier items in result and in the table.
                        for(int i = 0; i < items.length(); i++){



                            final HashMap<String, String> item = new HashMap<String, String>();
                            final JSONObject video = items.getJSONObject(i);


                            item.put("title", video.getString("title"));
                            item.put("duration", ""+video.getInt("duration"));
                            item.put("photo_100", video.getString("photo_130"));
                            item.put("id", ""+video.getInt("id"));
                            item.put("owner_id", ""+ video.getInt("owner_id") );

                            result.add(item);

                            //добавляем в базу
                            final ContentValues cv = new ContentValues();
                            cv.put("title", URLEncoder.encode(video.getString("title")));
                            cv.put("photo_130", URLEncoder.encode(video.getString("photo_130")));
                            cv.put("id", video.getInt("id"));


                            // Rows from this branch always get wall 1, unlike the wall branch,
                            // which stores the owner.
                            cv.put("wall", 1);
                            // rec keeps the requesting user only for type 2, matching the cache
                            // query above; every other type stores 1.
                            cv.put("rec", (type == 2 ? user : 1));
                            cv.put("position", posID++);

                            //10 - нет mp4_240
                            cv.put("vk", ((video.has("files")) ? ((video.getJSONObject("files").has("mp4_240")) ? 1 : 10) : 1));
                            cv.put("album_id", (video.has("album_id") ? video.getInt("album_id") :  1));


                            cv.put("owner_id", ""+ video.getInt("owner_id"));
                            cv.put("duration", video.getInt("duration"));

                            //добавляем
                            if(db.insert("video", null, cv) == -1){

                                db.update("video", cv, "id = ?", new String[]{""+video.get("id")});

                            }

                        }


                    }catch (Exception e){
                        try{

                            JSONObject errorObject = reply.getJSONObject("error");
                            if(errorObject.has("redirect_uri")) {
                                context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("tourl", errorObject.getString("redirect_uri")).commit();
                            }
                            publishProgress(!errorObject.has("redirect_uri"));
                            db.close();
                            return new ArrayList<HashMap<String, String>>();

                        }catch (Exception error){}
                    }
                }

            }

        }


        Log.d("search", q+" = s");

        //ищем информацию
        if( (q == null ? 0 : q.length()) == 0 || result.size() == 0 ) {}
        else{

            final ArrayList<HashMap<String, String>> search_array = new ArrayList<HashMap<String, String>>();


            for(int i = 0; i < result.size(); i++){


                // lastIndexOf returns -1 only when q does not occur, so this is a case-insensitive
                // contains test. For example, "Cat Video" with q "video" gives 4 and is kept.
                if( result.get(i).get("title").toLowerCase().lastIndexOf(q.toLowerCase()) > -1 ){

                    search_array.add(result.get(i));


                }

            }

            //менее 6
            if(6 > search_array.size()){


                final List <NameValuePair> listadd = new ArrayList<NameValuePair>();

                listadd.add(new BasicNameValuePair("q", q));
                listadd.add(new BasicNameValuePair("filters", "mp4"));
                listadd.add(new BasicNameValuePair("sort", "2"));
                listadd.add(new BasicNameValuePair("adult", "0"));
                listadd.add(new BasicNameValuePair("count", "40"));
                listadd.add(new BasicNameValuePair("search_own", "0"));
                final JSONObject reply = VK.api("video.search", listadd);

                if(reply != null) {

                        try {

                            final JSONArray items = reply.getJSONObject("response").getJSONArray("items");

                            // A map holding only id "1" is inserted before the remote results as a
                            // marker, and SetView draws it with the title layout.
                            if (items.length() != 0) {
                                final HashMap<String, String> item = new HashMap<String, String>();

                                item.put("id", "1");

                                search_array.add(item);
                            }

                            for (int i = 0; i < items.length(); i++) {
                                final HashMap<String, String> item = new HashMap<String, String>();
                                final JSONObject found = items.getJSONObject(i);


                                item.put("title", found.getString("title"));
                                item.put("duration", "" + found.getInt("duration"));
                                item.put("photo_100", found.getString("photo_130"));
                                item.put("id", "" + found.getInt("id"));
                                item.put("owner_id", "" + found.getInt("owner_id"));

                                search_array.add(item);

                            }
                        } catch (Exception e) {
                            try {
                                JSONObject errorObject = reply.getJSONObject("error");
                                if (errorObject.has("redirect_uri")) {
                                    context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("tourl", errorObject.getString("redirect_uri")).commit();
                                }
                                publishProgress(!errorObject.has("redirect_uri"));
                                // An error reply here discards the local matches too and returns
                                // an empty list.
                                db.close();
                                return new ArrayList<HashMap<String, String>>();
                            } catch (Exception error) {
                            }
                        }

                }

            }

            // The final list is the local matches, then the marker and remote results, if any were
            // found.
            result = search_array;

        }


        // Reached by every path that does not return early, including a cache hit.
        db.close();



        // The log tag and label are fixed strings; the list logged is the video result.
        Log.d("res", "audio: "+result);

        return result;
    }


    /**
     * Inner class, so it uses the outer task's context to inflate rows and load images.
     */
    class SetView extends BaseAdapter{

        private ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

        public SetView(ArrayList<HashMap<String, String>> _items){
            items = _items;
        }

        public int getCount() {
            // A null list counts as zero rows, although getItem would still fail on it.
            return items == null ? 0 : items.size();
        }


        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            // The row index is used as the id, so ids are not stable when the list changes.
            return position;
        }


        /**
         * A fresh view is inflated for every non-null item; convertView is returned unchanged only
         * when the item is null.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            final HashMap<String, String> item = (HashMap<String, String>) getItem(position);

            if(item != null) {

                // Any item whose id is "1" gets the header layout and no text or image.
                if(item.containsKey("id") && item.get("id").equals("1")){

                    final LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

                    view = inflater.inflate(R.layout.title, parent, false);

                }else{

                    final LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

                    view = inflater.inflate(R.layout.item_video, parent, false);

                    ((TextView) view.findViewById(R.id.video_title)).setText(item.get("title"));
                    // Duration is in seconds and shown as minutes and seconds without an hour
                    // part. For example, 125 gives "02:05" and 3725 gives "62:05".
                    final int duration = Integer.parseInt(item.get("duration"));
                    ((TextView) view.findViewById(R.id.video_duration)).setText(String.format("%02d:%02d", duration / 60, duration % 60));

                    //установите в качестве картинки элемента иконку
                    Picasso.with(context).load(item.get("photo_100")).error(R.drawable.ic_launcher).into( ((ImageView) view.findViewById(R.id.video_image)) );

                }
            }

            return view;

        }

    }

    protected void onPostExecute(ArrayList<HashMap<String, String>> array) {
        super.onPostExecute(array);


        try{
            // Any exception thrown by the listener, including when onLoad is null, is swallowed
            // here.
            onLoad.onLoad((array == null || array.size() == 0 ? null : new SetView( array )), array);
        }catch (Exception e){}


    }

}
