/*
 * Toggles a video between the stored account and another owner: when the video's owner matches the
 * stored user id it calls video.delete, otherwise video.add. The constructor resolves that user id
 * from the "app" preferences. onPreExecute shows a spinner, doInBackground makes the API call, and
 * onPostExecute dismisses the spinner, shows a toast and starts a Video task for the user.
 */
package com.vk.video;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Add_and_Delete extends AsyncTask<Void, Void, Boolean> {
	Context context;
	/**
	 * owner_id and id identify the video; user is the current account id, left at 0 when
	 * preferences hold nothing parseable, and the owner_id == user test picks delete or add in
	 * every step.
	 */
	int owner_id, id, user;
	ProgressDialog progressDialog;
	VK VK;
	SharedPreferences share;
	public Add_and_Delete(Context _context, int _owner_id, int _id) {
		context = _context;
		progressDialog = new ProgressDialog(context);
		share = context.getSharedPreferences("app", Context.MODE_PRIVATE);
		owner_id = _owner_id;
		id = _id;
		VK = new VK(context);
		try {
			// The int "user" is read first, then the int "id". If that gives 0, or the id is stored
			// as a string, the string forms are parsed. A non-numeric string leaves user at 0.
			try {
				user = share.getInt("user", share.getInt("id", 0)) == 0 ? Integer.parseInt(share.getString("user", share.getString("id", "0"))) : share.getInt("user", share.getInt("id", 0));
			} catch (ClassCastException stored) {
				user = Integer.parseInt(share.getString("user", share.getString("id", "0")));
			}
		} catch (Exception e) { }
		Log.d("myUSer", "--------------------------------- id "+user);
	}
	@Override
	protected void onPreExecute() {
		progressDialog.setMessage(owner_id == user ? "Удаляю..." : "Добавляю...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}
	@Override
	protected Boolean doInBackground(Void... params) {
		List<NameValuePair> params2 = new ArrayList<NameValuePair>();
		params2.add(new BasicNameValuePair("video_id", ""+id));
		params2.add(new BasicNameValuePair("owner_id", ""+owner_id));
		// The reply of VK.api is not read, so the task reports true whatever the server answered.
		VK.api(owner_id == user ? "video.delete" : "video.add", params2);
		return true;
	}
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		progressDialog.dismiss();
		Toast.makeText(context, owner_id == user ? "Удаленно (Обновите список)" : "Добавленно", Toast.LENGTH_LONG).show();
		// Runs on the UI thread after the toast, starting a Video task with user as its second
		// argument.
		Video video = new Video(0, user, 0, "", true, null, context);
		video.execute();
	}
}
