/*
 * Shows a captcha dialog and passes the user's answer back. onPreExecute builds a non-cancelable
 * dialog from the captcha layout whose send button calls Final.key with the typed text and the
 * sid; doInBackground downloads the image at imgUrl; onPostExecute puts the bitmap into the dialog
 * and hides the progress bar. When no bitmap arrives or showing it fails, the dialog is dismissed
 * and a new Captcha with the same arguments is executed, so the cycle repeats until an image is
 * shown.
 */
package com.vk.video;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Captcha extends AsyncTask<Void, JSONObject, Bitmap> {
	String imgUrl, sId;
	LayoutInflater inflater;
	EditText getKey;
	AlertDialog.Builder builder;
	AlertDialog alert;
	View captchaView = null;
	ImageView captcha;
	ProgressBar captchaLoad;
	/**
	 * Receives the typed captcha text together with the sid it answers.
	 */
	public interface Final { void key(String key, String sId);}
	Final key;
	Context context;
	public Captcha(Context _context, String _sId, String _imgUrl, Final _key) {
		context = _context;
		sId = _sId;
		imgUrl = _imgUrl;
		inflater = LayoutInflater.from(_context);
		captchaView = inflater.inflate(R.layout.captcha, null);
		getKey = (EditText) captchaView.findViewById(R.id.captchaText);
		captcha = (ImageView) captchaView.findViewById(R.id.captcha);
		captchaLoad = (ProgressBar) captchaView.findViewById(R.id.captchaLoad);
		builder = new AlertDialog.Builder(_context);
		key = _key;
	}
	@Override
	public void onPreExecute() {
		super.onPreExecute();
		try {
			builder.setView(captchaView).setCancelable(false)
	        .setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					key.key(getKey.getText().toString(), sId);
				}
			});
			alert = builder.create();
			alert.show();
		} catch (Exception e) { }
	}
    /**
     * Returns the decoded image, or null on any network or decode error, since decodeStream also
     * yields null for data it cannot read; the connection is closed in finally either way.
     */
    public Bitmap getBitMap(String url) {
    	Bitmap bitmap = null;
    	HttpURLConnection connection = null;
    	try {
			URL _url = new URL(url);
			connection = (HttpURLConnection) _url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
			input.close();
		} catch (Exception e) { } finally {
			if (connection != null) connection.disconnect();
		}
		return bitmap;
    }
	@Override
	public Bitmap doInBackground(Void... params) {
		Bitmap result = null;
		// Up to five download attempts
		for (int num = 0; num<5; num++) {
			// Reset on each attempt so a failed round leaves null and the loop tries again; after
			// five failures null reaches onPostExecute.
			result = null;
			try {
				result = getBitMap(imgUrl);
			} catch (Exception e) { }
			if (result != null) break;
		}
		return result;
	}
	@Override
	public void onPostExecute(Bitmap img) {
		super.onPostExecute(img);
		// If the image could not be shown, reopen the dialog with a fresh task
		if (img == null) {
			try {
				alert.dismiss();
			} catch (Exception e) { }
			try {
				// If starting the replacement task throws, the catch tries once more; an exception
				// there propagates.
				new Captcha(context, sId, imgUrl, key).execute();
			} catch (Exception e) {
				new Captcha(context, sId, imgUrl, key).execute();
			}
		} else {
			try {
				captcha.setImageBitmap(img);
				captcha.setVisibility(View.VISIBLE);
				captchaLoad.setVisibility(View.GONE);
			} catch (Exception e) { 
				try {
					alert.dismiss();
				} catch (Exception e1) { }
				try {
					new Captcha(context, sId, imgUrl, key).execute();
				} catch (Exception e1) {
					new Captcha(context, sId, imgUrl, key).execute();
				}			
			}
		}
	}
}
