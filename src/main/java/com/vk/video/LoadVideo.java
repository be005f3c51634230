/*
 * Fetches one video by two ids in the background and offers a menu to watch it, add or delete it,
 * and download it or learn why it cannot be downloaded. A spinner dialog covers the request from
 * onPreExecute until onPostExecute. The constructor resolves the current user id from preferences
 * and starts loading an interstitial ad. onPostExecute builds nested dialogs from the reply. The
 * user id decides between the add and delete labels, and displayInterstitial runs after cancel
 * buttons and on most failure paths.
 */
package com.vk.video;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoadVideo extends AsyncTask<String, Boolean, JSONObject> {
	ProgressDialog progressDialog;
	int user = 0;
	Context context;
	VK VK;
	private InterstitialAd interstitial;

	public LoadVideo(Context _context) {
		context = _context;
		VK = new VK(context);
		SharedPreferences share = context.getSharedPreferences("app", Context.MODE_PRIVATE);

		try {
			// Reads the user id as an int under "user", falling back to "id". If that gives 0, or
			// the id is stored as a string, the string forms are parsed. Any other exception
			// leaves user at 0, so no video counts as owned.
			try {
				user = share.getInt("user", share.getInt("id", 0)) == 0 ? Integer.parseInt(share.getString(
						"user", share.getString("id", "0"))) : share.getInt("user", share.getInt("id", 0));
			} catch (ClassCastException stored) {
				// A user id saved as the string "42" makes getInt throw ClassCastException, so
				// this branch parses it to 42.
				user = Integer.parseInt(share.getString("user", share.getString("id", "0")));
			}
		} catch (Exception e) {
		}

		interstitial = new InterstitialAd(context);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		AdRequest adRequest = new AdRequest.Builder().build();
		// Loading starts at construction; because displayInterstitial checks isLoaded, calls made
		// before the ad arrives show nothing.
		interstitial.loadAd(adRequest);

	}

	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Загрузка...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}

	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	@Override
	protected JSONObject doInBackground(String... ids) {
		List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
		// The two arguments are joined with an underscore, so execute("5", "7") requests "5_7".
		requestParams.add(new BasicNameValuePair("videos", ids[0] + "_" + ids[1]));
		return VK.api("video.get", requestParams);
	}

	@Override
	protected void onPostExecute(JSONObject reply) {
		super.onPostExecute(reply);
		// The spinner is dismissed before parsing, so it closes even when the reply has no usable
		// video.
		progressDialog.dismiss();
		try {
			// Only the first item is used; a null reply or any missing key jumps to the outer
			// catch, which shows the ad instead of the menu.
			JSONObject video = reply.getJSONObject("response").getJSONArray("items").getJSONObject(0);
			AlertDialog.Builder builderListVideo = new AlertDialog.Builder(context);
			builderListVideo.setTitle(video.getString("title"));
			final JSONObject files = video.getJSONObject("files");
			// Videos whose files include "external" get an explanation in place of a download
			// option, and the second label reads "Удалить" only when the video's owner_id equals
			// the resolved user id.
			builderListVideo.setItems(files.has("external") ? new String[] { "Посмотреть", user == video.getInt("owner_id") ? "Удалить" : "Добавить",
					"Почему нельзя скачать?" } : new String[] { "Посмотреть", user == video.getInt("owner_id") ? "Удалить" : "Добавить",
					"Скачать" }, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which follows the item order: 0 opens the viewer choices, 1 adds or deletes,
					// 2 downloads or explains.
					switch (which) {
					case 0:
						try {
							AlertDialog.Builder builderVideo = new AlertDialog.Builder(context);
							builderVideo.setTitle(video.getString("title"));
							builderVideo.setItems(new String[] {"Просмоторщик ВК","Обычный просмоторщик", "Открыть в браузере" },
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											if (which == 0) {
												try {
													context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vkontakte://vk.com/video" + video.getInt("owner_id") + "_" + video.getInt("id"))));
							                   	 } catch (Exception e) {
							                   		try {
														context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vk.com/video" + video.getInt("owner_id") + "_" + video.getInt("id"))));
													} catch (Exception e1) {
														displayInterstitial();
													}
												}
											} else if (which == 1){
												try {
													Bundle set = new Bundle();
													// The in-app WebView screen gets the video's
													// "player" address under the key "url".
													set.putString("url", video.getString("player"));
													context.startActivity(new Intent(context, WebView.class).putExtras(set));
												} catch (Exception e) { displayInterstitial(); }
											} else{
												try {
													context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video.getString("player"))));
												} catch (Exception e) { displayInterstitial(); }
											}
											dialog.dismiss();
										}
									});
							builderVideo.setNegativeButton("Отмена",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									displayInterstitial();
								}
							});
							
							AlertDialog alertVideo = builderVideo.create();
							alertVideo.show();
						} catch (Exception e) { displayInterstitial(); }
						break;
					case 1:
						try {
							// Both the add and delete labels start the same task with the video's
							// owner id and id.
							new Add_and_Delete(context, video.getInt("owner_id"), video.getInt("id"))
									.execute();
						} catch (Exception e) { displayInterstitial(); }
						break;
					case 2:
						try {
							AlertDialog.Builder builderDownload = new AlertDialog.Builder(context);
							builderDownload.setTitle(video.getString("title"));
							if (files.has("external")) {
								builderDownload
										.setMessage(
												"Что бы скачать видео, оно должно находится на серверах ВКонтакте, а это видео находится на сервере "
														+ (new URL(files.getString("external"))).getHost()).setNegativeButton("Ясно",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														displayInterstitial();
													}
												});
							} else {
								try {
									// qualities and links are filled in the same order, so a tapped
									// index maps directly to its link.
									Iterator<String> iter = files.keys();
									final ArrayList<String> qualities = new ArrayList<String>();
									final ArrayList<String> links = new ArrayList<String>();
									while (iter.hasNext()) {
										String key = iter.next();
										// The label uses the part after the first underscore of
										// each key, so "mp4_720" becomes "Расшерение 720"; a key
										// without an underscore throws, and the dialog then opens
										// with just its title.
										qualities.add("Расшерение " + (key.split("_"))[1]);
										links.add(files.getString(key));
									}
									builderDownload.setItems(qualities.toArray(new String[qualities.size()]),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													try {
														// The chosen link goes to the DownLoad service
														// together with the video title plus ".mp4".
														context.startService(new Intent(context,
																DownLoad.class).putExtra("url",
																links.get(which)).putExtra("title",
																video.getString("title") + ".mp4"));
														// After about half of the downloads started, the ad
														// is also shown.
														if((new Random()).nextBoolean())
														displayInterstitial();
													} catch (Exception e) { displayInterstitial(); }
													dialog.dismiss();
												}
											});
									builderDownload.setNegativeButton("Отмена",
											new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											displayInterstitial();
										}
									});
								} catch (Exception e) { displayInterstitial(); }
							}
							AlertDialog alertDownload = builderDownload.create();
							alertDownload.show();
						} catch (Exception e) { displayInterstitial(); }
						break;
					}
					// The first menu closes after any choice; its follow-up dialogs are built and
					// shown on their own.
					dialog.dismiss();
				}
			});
			builderListVideo.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					displayInterstitial();
				}
			});
			AlertDialog alertListVideo = builderListVideo.create();
			alertListVideo.show();
		} catch (Exception e) {
			// Any failure while building the menu shows the ad and no menu.
			displayInterstitial();
		}
	}
}
