/*
 * Loads one user's friend lists off the UI thread, reading cached rows from the local "lists"
 * table first and calling the "friends.getLists" API only when none are cached. Lists fetched from
 * the API are written back into that table, so later runs read them from the cache. Each list
 * becomes a map of "id", "title" and "owner_id" strings, which onPostExecute passes to the
 * OnResultListener. When the API reply carries an "error", a progress update opens one of two
 * screens. The database opened in the constructor is closed inside doInBackground.
 */
package com.vk.video;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Lists extends AsyncTask<Void, Boolean, ArrayList<HashMap<String, String>>> {

	private Context context;
	private OnResultListener onResultListener;
	private VK VK;
	public SQLiteDatabase db;
	/**
	 * Owner id used both to filter cached rows and to tag every row stored from the API.
	 */
	private int user;

	interface OnResultListener {
		public void onResult(ArrayList<HashMap<String, String>> message);
	}

	public Lists(Context _context, OnResultListener _onResultListener, int _user) {
		context = _context;
		onResultListener = _onResultListener;
		VK = new VK(context);
		db = (new Sql(context)).getWritableDatabase();
		user = _user;
	}

	@Override
	protected void onProgressUpdate(Boolean... values) {
		// Receives the flag passed to publishProgress: true (the error had no redirect_uri) opens
		// MyVK, false opens MyLogin once the redirect has been saved to "tourl".
		context.startActivity(new Intent(context, values[0] ? MyVK.class : MyLogin.class));
	}

	@Override
	protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
		ArrayList<HashMap<String, String>> listsArray = new ArrayList<HashMap<String, String>>();
		// Rows come newest id first; an empty cursor means nothing is cached for this user and
		// sends control to the network branch.
		Cursor cursor = db.query("lists", null, "owner_id = ?", new String[] { user + "" }, null, null,
				"id DESC", null);
		if (cursor.moveToFirst()) {
			do {
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("id", cursor.getInt(cursor.getColumnIndex("id")) + "");
				data.put("title", cursor.getString(cursor.getColumnIndex("name")));
				data.put("owner_id", cursor.getString(cursor.getColumnIndex("owner_id")));
				listsArray.add(data);
			} while (cursor.moveToNext());
			cursor.close();
		} else {
			cursor.close();
			JSONArray lists;
			JSONObject reply = null;
			db.execSQL("DELETE FROM lists WHERE owner_id = '" + user + "'");
			try {
				// reply is assigned inside the expression so the catch block can still read its
				// "error" object when "response" is missing.
				lists = (reply = VK.api("friends.getLists", new ArrayList<NameValuePair>())).getJSONObject("response")
						.getJSONArray("items");
				for (int i = 0; i < lists.length(); i++) {
					JSONObject list = lists.getJSONObject(i);
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("id", list.getInt("id") + "");
					data.put("title", list.getString("name"));
					data.put("owner_id", user + "");
					listsArray.add(data);
					ContentValues cv = new ContentValues();
					cv.put("id", list.getInt("id"));
					cv.put("name", list.getString("name"));
					cv.put("owner_id", user + "");
					db.insert("lists", null, cv);
				}
			} catch (Exception e) { // Ошибка API: сохраняем redirect_uri, если есть, и открываем нужный экран
				try {
					// The reply's "error" object says where to go.
					JSONObject error = reply.getJSONObject("error");
					if (error.has("redirect_uri"))
						context.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
								.putString("tourl", error.getString("redirect_uri")).commit();
					publishProgress(!error.has("redirect_uri"));
					// On an API error the caller gets an empty list rather than any items added
					// before the failure.
					listsArray = new ArrayList<HashMap<String, String>>();
					db.close();
					return listsArray;
				} catch (Exception e2) {
				}
			}
		}
		// Reached after a cache hit, after a full fetch, or when the error reply itself cannot be
		// read; in that last case the list keeps whatever items were added before the exception.
		db.close();
		return listsArray;
	}

	@Override
	protected void onPostExecute(ArrayList<HashMap<String, String>> listsArray) {
		super.onPostExecute(listsArray);
		// A null result is replaced with an empty list, so the listener never receives null.
		onResultListener.onResult(listsArray == null ? new ArrayList<HashMap<String, String>>() : listsArray);
	}
}
