/*
 * Loads a user's video albums as maps with id, title and owner_id and hands them to the listener.
 * Rows already cached in the local "albums" table for that owner are returned, highest id first;
 * only when none are cached does it call video.getAlbums, collecting each album and inserting it
 * into the table. On an API error it opens MyLogin or MyVK through onProgressUpdate and delivers
 * an empty list. The database is opened in the constructor and closed before doInBackground
 * returns, matching the single run an AsyncTask allows.
 */
package com.vk.video;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Albums extends AsyncTask<Void, Boolean, ArrayList<HashMap<String, String>>> {
	/**
	 * Called on the UI thread with the loaded albums, or with an empty list after an error.
	 */
	interface OnResultListener { void onResult(ArrayList<HashMap<String, String>> albums_ids); };
	private Context context;
	public SQLiteDatabase db;
	private VK VK;
	private OnResultListener onResultListener;
	private int user;
	public Albums(Context _context, OnResultListener _onResultListener, int _user) {
		context = _context;
		onResultListener = _onResultListener;
		VK = new VK(context);
		db = new Sql(context).getWritableDatabase();
		user = _user;
	}
	@Override
	protected void onProgressUpdate(Boolean... values) {
		// values[0] is true for an error without redirect_uri, which opens MyVK; false opens
		// MyLogin after tourl has been saved.
		context.startActivity(new Intent(context, values[0] ? MyVK.class : MyLogin.class));
	}
	@Override
	protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
		// Cached rows are matched by owner_id as text and sorted by id descending, so cached ids
		// 5, 12 and 3 come out as 12, 5, 3.
		Cursor cursor = db.query("albums", null, "owner_id = ?", new String[] {""+user}, null, null, "id DESC", null);
        if (cursor.moveToFirst()) {
	        do {
	        	HashMap<String, String> item = new HashMap<String, String>();
				item.put("id", ""+cursor.getInt(cursor.getColumnIndex("id")));
				item.put("title", cursor.getString(cursor.getColumnIndex("title")));
				item.put("owner_id", cursor.getString(cursor.getColumnIndex("owner_id")));
	            items.add(item);
	        } while (cursor.moveToNext());
	        cursor.close();
		} else {
			cursor.close();
			// Runs only when the query found no rows for this owner, just before fresh albums are
			// fetched and inserted.
			db.execSQL("DELETE FROM albums WHERE owner_id = '"+user+"'");
			List<NameValuePair> params2 = new ArrayList<NameValuePair>();
			params2.add(new BasicNameValuePair("owner_id", ""+user));
			JSONObject reply = null;
			try {
				reply = VK.api("video.getAlbums", params2);
				JSONArray array = reply.getJSONObject("response").getJSONArray("items");
				for (int i = 0; i<array.length(); i++) {
					JSONObject _item = array.getJSONObject(i);
					HashMap<String, String> item = new HashMap<String, String>();
					item.put("id", ""+_item.getInt("id"));
					item.put("title", _item.getString("title"));
					item.put("owner_id", _item.getInt("owner_id")+"");
					items.add(item);
					ContentValues cv = new ContentValues();
					cv.put("id", _item.getInt("id"));
					cv.put("title", _item.getString("title"));
					cv.put("owner_id", ""+_item.getInt("owner_id"));
					db.insert("albums", null, cv);
				}
			} catch (Exception e) {
				try {
					// The reply's "error" object is read. A redirect_uri is saved under "tourl" and
					// leads to MyLogin. Any other error leads to MyVK. Both return an empty list.
					JSONObject error = reply.getJSONObject("error");
					if (error.has("redirect_uri")) {
						SharedPreferences share = context.getSharedPreferences("app", Context.MODE_PRIVATE);
						share.edit().putString("tourl", error.getString("redirect_uri")).commit();
					}				
					publishProgress(!error.has("redirect_uri"));
					db.close();
					return new ArrayList<HashMap<String, String>>(); }
				catch (Exception e1) { }				
			}
		}
		db.close();
		return items;
	}
	@Override
	protected void onPostExecute(ArrayList<HashMap<String, String>> results) {
		super.onPostExecute(results);
		// A null result becomes an empty list, so the listener never receives null.
		if (results == null) results = new ArrayList<HashMap<String, String>>();
		onResultListener.onResult(results);
	}
}
