/*
 * Builds the list of message dialogs, optionally filtered by a search text, plus an adapter for
 * it. doInBackground sends one execute request that fetches up to 200 dialogs together with their
 * users' profiles, and turns each dialog into a map with type, id, name, photo, a preview text and
 * view "im". With a non-empty query only dialogs whose name contains it, ignoring case, are kept,
 * and when fewer than six match, messages.searchDialogs results follow under a "title" row. API
 * errors send the user to MyLogin or MyVK and yield an empty list. onPostExecute hands the
 * listener a SetView adapter, or null when nothing was found, together with the items.
 */
package com.vk.video;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Dialogs extends AsyncTask<Void, Boolean, ArrayList<HashMap<String, String>>> {
	/**
	 * adapter is null whenever items is null or empty.
	 */
	interface OnLoadListener { void onLoad(SetView adapter, ArrayList<HashMap<String, String>> items); };
	private Context context;
	public SQLiteDatabase db;
	private VK VK;
	private OnLoadListener onLoad;
	private String q = "";
	private boolean internet = false;
	
	public Dialogs(String _q, boolean _internet, OnLoadListener _onLoad, Context _context) {
		onLoad = _onLoad;
		context = _context;
		internet = _internet;
		q = _q;
		db = new Sql(context).getWritableDatabase();
		VK = new VK(context);
	}
	@Override 
	protected void onProgressUpdate(Boolean... values) {
		// values[0] is true for an error without redirect_uri and opens MyVK; false follows saving
		// the redirect as tourl and opens MyLogin.
		context.startActivity(new Intent(context, values[0] ? MyVK.class : MyLogin.class));
	}
	@Override
	protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
		ArrayList<HashMap<String, String>> _return = new ArrayList<HashMap<String, String>>();
			List<NameValuePair> params2 = new ArrayList<NameValuePair>();
			// The VKScript runs on the server: im.items@.message@.user_id gathers the user_id of
			// each dialog's message into one list for users.get, so names and photos come back in
			// the same reply as the dialogs.
			params2.add(new BasicNameValuePair("code", "var im = API.messages.getDialogs({\"count\":\"200\",\"preview_length\":\"15\"});return {\"im\":im.items,\"users\":API.users.get({\"user_ids\":im.items@.message@.user_id,\"fields\":\"photo\"})};"));		
			JSONObject im = VK.api("execute", params2);
			try {
				JSONArray items = im.getJSONObject("response").getJSONArray("im");
				JSONArray users = im.getJSONObject("response").getJSONArray("users");
				// Profiles keyed by user id, for example id 5 maps to its photo and "first last",
				// so each dialog finds its name by lookup.
				HashMap<Integer, HashMap<String, String>> userItems = new HashMap<Integer, HashMap<String, String>>();
				for (int n = 0; n<users.length(); n++) {
					JSONObject user = users.getJSONObject(n);
					HashMap<String, String> profile = new HashMap<String, String>();
					profile.put("photo", user.getString("photo"));
					profile.put("name", user.getString("first_name")+" "+user.getString("last_name"));
					userItems.put(user.getInt("id"), profile);
				}
				for (int i = 0; i<items.length(); i++) {
					HashMap<String, String> item = new HashMap<String, String>();
					JSONObject info = items.getJSONObject(i).getJSONObject("message");
					// A message carrying chat_id belongs to a group chat named by its title;
					// photo_50 falls back to a default image when absent.
					if (info.has("chat_id")) {
						item.put("type", "chat");
						item.put("id", info.getInt("chat_id")+"");
						item.put("name", info.getString("title"));
						item.put("photo", info.has("photo_50") ? info.getString("photo_50") : "http://vk.com/images/community_50.gif");
					} else {
						item.put("type", "profile");
						item.put("id", info.getInt("user_id")+"");
						// A user missing from the profiles makes get return null, and the
						// resulting exception picks the default camera image and placeholder name.
						try {
							item.put("photo", userItems.get(info.getInt("user_id")).get("photo"));
							item.put("name", userItems.get(info.getInt("user_id")).get("name"));
						} catch (Exception e) {
							item.put("photo", "http://vk.com/images/camera_50.gif");
							item.put("name", "Без названия");
						}
					}
					// Empty body: describe the message by its attachment, forwards or location
					if ("".equals(info.getString("body"))) {
						String type = "Другое";
						try {
							// Only the first attachment is inspected; a missing attachments array
							// throws and moves on to the forwarded-message and geo checks.
							final String attachment = info.getJSONArray("attachments").getJSONObject(0).getString("type");
							if (attachment.equals("photo")) {
								type = "Фото";
							} else if (attachment.equals("video")) {
								type = "Видео";
								// A video longer than 2400 gets the film label instead of the
								// video one.
								if (info.getJSONArray("attachments").getJSONObject(0).getJSONObject("video").getInt("duration")>2400)
									type = "Фильм";
							} else if (attachment.equals("audio")) {
								type = "Музыка";
								// An audio longer than 60 gets the audio label instead of the
								// music one.
								if (info.getJSONArray("attachments").getJSONObject(0).getJSONObject("audio").getInt("duration")>60)
									type = "Аудио";
							} else if (attachment.equals("doc")) {
								type = "Документ";
								try {
									// The doc's ext picks a finer label, for example "jpeg" gives
									// the picture label; an unknown or missing ext keeps the
									// document label.
									final String ext = info.getJSONArray("attachments").getJSONObject(0).getJSONObject("doc").getString("ext");
									if ("gif".equals(ext)) type = "Гифка";
									else
									if ("png".equals(ext) || "jpg".equals(ext) || "jpeg".equals(ext)) type = "Картинка";
									else
									if ("zip".equals(ext) || "rar".equals(ext)) type = "Архив";
									else
									if ("fb2".equals(ext) || "epub".equals(ext)) type = "Книга";
									else
									if ("torrent".equals(ext)) type = "Торрент";
								} catch (Exception e) { }
							} else if (attachment.equals("wall")) {
								type = "Запись со стены";
							} else if (attachment.equals("wall_reply")) {
								type = "Комментарий";
							} else if (attachment.equals("sticker")) {
								type = "Стикре";
							}
						} catch (Exception e) {
							try {
								final JSONArray fwd_messages = info.getJSONArray("fwd_messages");
								// Exactly one forwarded message uses the singular label, more use
								// the plural.
								if (fwd_messages.length() == 1) type = "Пересланное сообщения";
								else type = "Пересланные сообщения";
							} catch (Exception e1) {
								try {
									final JSONObject geo = info.getJSONObject("geo");
									// A geo of any type other than point shows the map label; a
									// point shows its place title, or the map label when there is
									// none.
									if (!"point".equals(geo.getString("type"))) type = "Карта";
									else try {
										type = geo.getJSONObject("place").getString("title");
									} catch (Exception e2) {
										type = "Карта";
									}
								} catch (Exception e2) { }
							}
						}
						item.put("text", type);
					} else {
						item.put("text", info.getString("body"));
					}
					item.put("view", "im");
					_return.add(item);
				}
			} catch (Exception e) {
				try {
					// Reached when the reply lacks response or a dialog fails to parse. If im is
					// null or has no error object, the exception is swallowed and the dialogs
					// parsed before the failure continue to the filter below.
					JSONObject error = im.getJSONObject("error");
					if (error.has("redirect_uri")) {
						SharedPreferences share = context.getSharedPreferences("app", Context.MODE_PRIVATE);
						share.edit().putString("tourl", error.getString("redirect_uri")).commit();
					}				
					publishProgress(!error.has("redirect_uri"));
					db.close();
					return new ArrayList<HashMap<String, String>>(); } 
				catch (Exception e1) { }
			}
Log.d("search",q+" = s");
		// Filtering runs only for a non-empty query and at least one dialog; otherwise every
		// dialog is returned as loaded.
		if (q != null && q.length() != 0 && _return.size() != 0) {
				ArrayList<HashMap<String, String>> searchArray = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i<_return.size(); i++) {
					// lastIndexOf > -1 acts as a case-insensitive substring test, so q "an"
					// matches "Anna K".
					if (_return.get(i).get("name").toLowerCase().lastIndexOf(q.toLowerCase()) > -1) {
						searchArray.add(_return.get(i));
					}
				}				
				// Few local matches: append results of a server-side dialog search
				if (6 > searchArray.size()) {
					List<NameValuePair> searchParams = new ArrayList<NameValuePair>();
					searchParams.add(new BasicNameValuePair("q", q));
					searchParams.add(new BasicNameValuePair("count", "40"));
					searchParams.add(new BasicNameValuePair("fields", "photo_100"));
					JSONObject reply = VK.api("messages.searchDialogs", searchParams);
					if (reply != null) {
						try {
							JSONArray array = reply.getJSONArray("response");
							// The title row is added only when the server found something, so it
							// separates local matches from server results.
							if (array.length() != 0) {
								HashMap<String, String> item = new HashMap<String, String>();
								item.put("view", "title");
								searchArray.add(item);
							}
							for (int i = 0; i<array.length(); i++) {
								HashMap<String, String> item = new HashMap<String, String>();
								JSONObject found = array.getJSONObject(i);
								// Chats are named by their title, users by first and last name.
								item.put("name", found.getString("type").equals("chat") ? found.getString("title") : found.getString("first_name")+" "+found.getString("last_name"));
								item.put("photo_100", found.getString("photo_100"));
								item.put("id", found.getInt("id")+"");
								item.put("type", found.getString("type"));
								item.put("view", "search");
								searchArray.add(item);
							}
						} catch (Exception e) { 
							try {
								JSONObject error = reply.getJSONObject("error");
								if (error.has("redirect_uri")) {
									SharedPreferences share = context.getSharedPreferences("app", Context.MODE_PRIVATE);
									share.edit().putString("tourl", error.getString("redirect_uri")).commit();
								}
								// Same error handling as above: an error object leads to an empty
								// result and an activity switch, anything else keeps the list
								// built so far.
								publishProgress(!error.has("redirect_uri"));
								db.close();
								return new ArrayList<HashMap<String, String>>(); } 
							catch (Exception e1) { }
						}
					}
				}
				// The filtered list replaces the full one even when it is empty, which then gives
				// the listener a null adapter.
				_return = searchArray;			
		}		
		db.close();
		return _return;
	}
	@Override
	protected void onPostExecute(ArrayList<HashMap<String, String>> _items) {
		super.onPostExecute(_items);
		// An empty or null list produces a null adapter, so the listener must cope with null.
		onLoad.onLoad(_items == null || _items.size() == 0 ? null : new SetView(_items), _items);
	}
	
	/**
	 * Adapter over the result maps that picks a layout from each map's view value: title, search
	 * or im.
	 */
	class SetView extends BaseAdapter {
		private ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        public SetView(ArrayList<HashMap<String, String>> _items) {
            items = _items;
        }
        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }
        @Override
        public Object getItem(int position) {
            return items.get(position);
        }
        @Override
        public long getItemId(int position) {
            // The position serves as the item id, since the maps carry no numeric key used here.
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not reused; a fresh view is inflated on every call, and a view value
			// other than the three known ones returns convertView as passed in, possibly null.
			final HashMap<String, String> item = (HashMap<String, String>)getItem(position);
			if (item != null) {	
				if (item.get("view").equals("title")) {
					LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.title, parent, false);
				} else if (item.get("view").equals("search")) {
					LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.item_other, parent, false);
	                ((TextView) convertView.findViewById(R.id.item_name)).setText(item.get("name"));
					// Picasso loads photo_100 asynchronously and shows the launcher icon if
					// loading fails.
					Picasso.with(context).load(item.get("photo_100")).error(R.drawable.ic_launcher).into((ImageView) convertView.findViewById(R.id.item_photo));
				} else if (item.get("view").equals("im")) {
					LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.item_im, parent, false);
					((TextView) convertView.findViewById(R.id.im_title)).setText(item.get("name"));
					((TextView) convertView.findViewById(R.id.im_body)).setText(item.get("text"));
					Picasso.with(context).load(item.get("photo")).error(R.drawable.ic_launcher).into((ImageView) convertView.findViewById(R.id.im_photo));
				}
			}
            return convertView;
        }
    }
}
