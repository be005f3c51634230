/*
 * Runs a background service that downloads videos named by the "url" and "title" extras of each
 * start intent. Each request first goes to the system DownloadManager, which saves it under Video
 * in public external storage, named by the last segment of the URL path. If building or enqueueing
 * that request throws, an AsyncTask streams the file over HttpURLConnection and shows its own
 * progress notification. While such a manual download runs, loadFile is false and new requests
 * wait in mFileList. Each completion, whether a DownloadManager broadcast passed on through
 * mHandler or the task's onPostExecute, starts the next queued item or stops the service once the
 * list is empty.
 */
package com.vk.video;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class DownLoad extends Service {
	private Context context;
	private String errorText;
    private NotificationManager notificationManager;
    private Notification loadNotification;
	private SharedPreferences share;
	private NotificationCompat.Builder progressBuilder;
	private NotificationCompat.Builder queueBuilder;
	DownloadManager mDManager;
	/**
	 * Id of the manual-download progress notification, a value from 0 to 98 chosen in onCreate.
	 */
	private int ntfid;
	int globalStartID = 0;
	/**
	 * Counts every request ever queued and is never decremented, so the queue notification shows
	 * the items still waiting against this running total.
	 */
	private int allFile = 0;
	private int queueNotificationId;
	Handler mHandler;
	/**
	 * True from API 14 on; it selects the NotificationCompat progress bar over the RemoteViews
	 * layout.
	 */
	private boolean newAndroid = Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2;
	/**
	 * True while no manual Download task is active; only onPreExecute clears it and only
	 * onPostExecute sets it again, so DownloadManager transfers never block new requests.
	 */
	private boolean loadFile = true;
	/**
	 * Pending requests, each a map holding "url" and "title" strings; they are taken from index 0,
	 * so they start in arrival order.
	 */
	private ArrayList<HashMap<String, Object>> mFileList = new ArrayList<HashMap<String, Object>>();
	private DownloadCompleteReceiver receiver;
	@Override
	public void onCreate() {
		context = this;
		notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		ntfid = new Random().nextInt(99);
        queueNotificationId = new Random().nextInt(99);
        mDManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
		share = getSharedPreferences("app", Context.MODE_PRIVATE);
		
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		receiver = new DownloadCompleteReceiver();
		
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		 
		registerReceiver(receiver, filter);
		
		// Built on the main thread in onCreate, so its messages run there, the same thread as
		// onPostExecute, and the two never touch mFileList at once.
		mHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				// Empty queue: clear both ongoing notifications and stop; stopSelf(int) only stops
				// the service if globalStartID is still the latest start id.
				if (mFileList.size()==0){
					 notificationManager.cancel(ntfid);
				     notificationManager.cancel(queueNotificationId);
					 stopSelf(globalStartID);
				} else {
					HashMap<String, Object> item = mFileList.get(0);
					try {
						// The file name is the last path segment, with spaces replaced: "/v/my
						// clip.mp4" gives "my clip.mp4" and then "my_clip.mp4". A path of "/"
						// splits into an empty array, so the catch falls back to the whole path.
						String url = Uri.parse((String) item.get("url")).getPath();
				    	String filename = null;
						try {
							String[] parts = url.split("/");
							filename = parts[parts.length - 1];
							if (filename==null) {
								filename = url;
							}
						} catch (Exception e) {
							filename = url;
						}
						DownloadManager.Request request = new DownloadManager.Request(Uri.parse((String) item.get("url")));
						request.setTitle((String) item.get("title"))
								.setDestinationInExternalPublicDir("/Video/", filename.replace(" ", "_"));
					    mDManager.enqueue(request);
					} catch (Exception e) {
						// A thrown request, such as a URL that is not http or https, falls back to
						// a manual Download under the service's latest start id.
						new Download((String) item.get("title"),globalStartID).execute((String) item.get("url"));
					}
					// The item leaves the queue only after it has been started, whichever path
					// took it.
					mFileList.remove(0);
					 if (mFileList.size() == 0){
					       notificationManager.cancel(queueNotificationId);
					    } else {
					        queueBuilder.setContentText("Загруженно " + mFileList.size() + " из " + allFile)
					        .setContentTitle("Очередь");
					        notificationManager.notify(queueNotificationId, queueBuilder.build());
					    }
				}
				// A failed download has no local file: nothing to announce or open
				if (msg.getData().getString("local_uri") == null) return;
				// A completed DownloadManager transfer gets a notification that opens the saved
				// file as video/mp4.
				Notification notification = new Notification(R.drawable.ic_uploadet, "Загруженно", System.currentTimeMillis());
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                String title = msg.getData().getString("title");
                Uri outFile = Uri.parse(msg.getData().getString("local_uri")); 
                setLatestEventInfo(notification, "Загруженно", title,
                        PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(outFile, "video/mp4"), 0));
                // Ids 0 to 92 are random, so several completions usually appear as separate
                // entries rather than replacing each other.
                notificationManager.notify(new Random().nextInt(93), notification);
				super.handleMessage(msg);
			}
		};
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Kept so the handler can stop the service with the newest id once the queue drains.
		globalStartID = startId;
		String url = intent.getStringExtra("url");
		String title = intent.getStringExtra("title");
		if (loadFile){
			// Hand the file to DownloadManager; if that fails, download it manually
			try {
				String link = Uri.parse(url).getPath();
				String filename = null;
				try {
					String[] parts = link.split("/");
					filename = parts[parts.length - 1];
					if (filename==null) {
						filename = link;
					}
				} catch (Exception e) {
					filename = link;
				}
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				request.setTitle(title)
						.setDestinationInExternalPublicDir("/Video/", filename.replace(" ", "_"));
			    mDManager.enqueue(request);
			} catch (Exception e) {
				// The task keeps this startId and later calls stopSelf with it.
				new Download(title,startId).execute(url);
			}
		} else {
			// A manual download is active, so the request waits until that download or a
			// DownloadManager completion dequeues it.
			HashMap<String, Object> fields = new HashMap<String, Object>();
			fields.put("url", url);
			fields.put("title", title);
			mFileList.add(fields);
			allFile++;
		    // Rebuilt on each queued request and kept in a field so the dequeue code can update
		    // its text without building it again.
		    queueBuilder = new NotificationCompat.Builder(context)
			        .setContentText("Заруженно "+ mFileList.size()+" из "+allFile)
			        .setContentTitle("Очередь")
			        .setWhen(System.currentTimeMillis())
			        .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MyActivity.class), 0))
			        .setAutoCancel(false)
			        .setOngoing(true)
			        .setSmallIcon(R.drawable.ic_stage);
		    notificationManager.notify(queueNotificationId, queueBuilder.build());
		}
		// The system does not recreate the service if it is killed, and mFileList lives only in
		// memory, so pending items are then lost.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	// Notification.setLatestEventInfo is gone from the SDK: the same title, text and intent
	private static void setLatestEventInfo(Notification notification, CharSequence title, CharSequence text, PendingIntent intent) {
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
		notification.contentIntent = intent;
	}
	/**
	 * Compares canonical paths, so ".." and symlinks are resolved first. The trailing separator
	 * keeps "/sd/Video2/a" from matching the directory "/sd/Video".
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}
	/**
	 * Manual fallback download for one URL; it writes to the directory set in preferences, uses
	 * the title as the file name, and posts progress and result notifications.
	 */
	class Download extends AsyncTask<String, Integer, File> {
		private int update;
		private String title;
		private int startId;
	    public Download(String downloadTitle, int startId) {
		    update = 0;
			// The title also becomes the file name in doInBackground, so a null title still gives
			// a name.
			title = (downloadTitle == null) ? "Untitled" : downloadTitle;
			this.startId = startId;
		}
		@Override
		protected void onPreExecute() {
			if (newAndroid) {
				progressBuilder = new NotificationCompat.Builder(context)
				        .setContentTitle("Начинаю загрузку")
				        .setContentText(title)
				        .setSmallIcon(R.drawable.ic_download)
				        .setProgress(0, 0, false)
				        .setWhen(System.currentTimeMillis())
				        .setAutoCancel(false)
				        .setOngoing(true);
				notificationManager.notify(ntfid, progressBuilder.build());
			} else {
				loadNotification = new Notification(R.drawable.ic_download, "Начинаю загрузку", System.currentTimeMillis());
				loadNotification.flags = loadNotification.flags | Notification.FLAG_ONGOING_EVENT;
				loadNotification.contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MyActivity.class), 0);
				loadNotification.contentView = new RemoteViews(context.getPackageName(), R.layout.notification_donwload);
				loadNotification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
				loadNotification.contentView.setTextViewText(R.id.status_title, title);
				notificationManager.notify(ntfid, loadNotification);
			}
			// From here on, new start requests queue instead of starting at once.
			loadFile = false;
		}
		@Override
	    protected void onProgressUpdate(Integer... progress) {
	        // The float division gives a percentage: 512 of 2048 bytes gives 25. A length of 0
	        // divides to infinity, which casts to Integer.MAX_VALUE and fails the < 100 test.
	        // Updating only when the percentage changes limits how often notifications are posted.
	        int pr = (int)(((float)progress[0]/(float)progress[1])*100);
	        if ((pr < 100) && (pr!=update)){
	        	if (newAndroid){
	    			notificationManager.notify(ntfid, progressBuilder.setContentTitle("Загрузка...").setProgress(100, pr, false).build());
	        	} else {
	    			loadNotification.contentView = new RemoteViews(context.getPackageName(), R.layout.notification_donwload);
	    			loadNotification.contentView.setProgressBar(R.id.status_progress, 100, pr, false);
	    			loadNotification.contentView.setTextViewText(R.id.status_procent, pr+"%");
	    			notificationManager.notify(ntfid, loadNotification);
	        	}
	        	update = pr;
	        }
	    }
		@Override
		protected File doInBackground(String... url) {
	        File file = null;
	        HttpURLConnection connection = null;
	        FileOutputStream output = null;
			try {
        		URL downloadUrl = new URL(url[0]);
	           	connection = (HttpURLConnection) downloadUrl.openConnection();
	            connection.setRequestMethod("GET");
	            connection.setDoOutput(false);
	            connection.connect();
	            // The "dir" preference overrides the default Video folder on external storage;
	            // mkdirs ensures the folder exists before the file is opened.
	            File dir = new File(share.getString("dir", Environment.getExternalStorageDirectory() + "/Video/"));
	            dir.mkdirs();
	            file = new File(dir, title);
	            // A title such as "../x" would resolve outside dir, so it is rejected before any
	            // file is created.
	            if (!isInsideDir(dir, file)) {
	                throw new IOException("Invalid file name: " + title);
	            }
                output = new FileOutputStream(file);
                InputStream in = connection.getInputStream();
                int total = 0;
                byte[] buffer = new byte[1024];
                int lengthOfFile = connection.getContentLength();
                int len1 = 0;
                // read returns -1 at end of stream, which ends the loop; each chunk reports the
                // running total against the server's Content-Length.
                while ((len1 = in.read(buffer)) > 0) {
                    output.write(buffer, 0, len1);
                    total += len1;
                    publishProgress(total, lengthOfFile);
                }
                output.close();
                in.close();
            } catch (Exception error) {
            	// Stored in a service field, where onPostExecute reads it for the error
            	// notification; a null file marks the failure.
            	errorText = error + "";
				file = null;
            } finally {
                // Closing again is harmless after a normal close and needed when an exception
                // skipped it; disconnect releases the connection in every case.
                try {
                    if (output != null) output.close();
                } catch (IOException e) { }
                if (connection != null) connection.disconnect();
            }
			return file;
		}
		@Override
		protected void onPostExecute(File file) {
			super.onPostExecute(file);
			// Cleared before dequeuing, so a queued item that also falls back to Download sets it
			// false again in its own onPreExecute.
			loadFile=true;
			if (mFileList.size()==0){
				 notificationManager.cancel(ntfid);
			     notificationManager.cancel(queueNotificationId);
				 // Uses this task's own start id; if a later start has arrived, the service keeps
				 // running.
				 stopSelf(startId);
			} else {
				HashMap<String, Object> item = mFileList.get(0);
				try {
		    		String url = Uri.parse((String) item.get("url")).getPath();
			    	String filename = null;
					try {
						String[] parts = url.split("/");
						filename = parts[parts.length - 1];
						if (filename==null) {
							filename = url;
						}
					} catch (Exception e) {
						filename = url;
					}
					DownloadManager.Request request = new DownloadManager.Request(Uri.parse((String) item.get("url")));
					request.setTitle((String) item.get("title"))
							.setDestinationInExternalPublicDir("/Video/", filename.replace(" ", "_"));
				    mDManager.enqueue(request);
				} catch (Exception e) {
					new Download((String) item.get("title"),startId).execute((String) item.get("url"));
				}
				mFileList.remove(0);
				 if (mFileList.size() == 0){
				       notificationManager.cancel(queueNotificationId);
				    } else {
				        queueBuilder.setContentText("Загруженно " + mFileList.size() + " из " + allFile)
				        .setContentTitle("Очередь");
				        notificationManager.notify(queueNotificationId, queueBuilder.build());
				    }
			}
			// A failed download shows the error text and opens MyActivity; a successful one opens
			// the file as video/mp4.
			if (file==null) {
				Notification notification = new Notification(R.drawable.ic_error, "Ошибка", System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				setLatestEventInfo(notification, title, "Ошибка: " + errorText,
					PendingIntent.getActivity(context, 0, new Intent(context, MyActivity.class), 0));
				notificationManager.notify(new Random().nextInt(93), notification);
			} else {
				Notification notification = new Notification(R.drawable.ic_uploadet, "Загруженно", System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				Uri outFile = Uri.fromFile(file);
				setLatestEventInfo(notification, "Загруженно", title,
						PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW)
								.setDataAndType(outFile, "video/mp4"), 0));
				notificationManager.notify(new Random().nextInt(93), notification);
			}
		}
	}
	private class DownloadCompleteReceiver extends BroadcastReceiver {
		
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
 
                // The id DownloadManager assigned to the finished transfer, used to look up its
                // title and local file.
                long downloadId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
 
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor cursor = mDManager.query(query);
                // moveToFirst is false when no row matches the id, and then nothing is posted.
                if(cursor.moveToFirst()) {
                    Bundle data = new Bundle();
                    data.putString("title",cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)));
                    // COLUMN_LOCAL_URI is null for a failed transfer; the handler checks this
                    // before it posts a notification.
                    data.putString("local_uri",cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                    Message message = new Message();
                    message.setData(data);
                    // Passes the result to mHandler, which first starts the next queued item and
                    // then announces this one.
                    mHandler.sendMessage(message);
                }
                cursor.close();
            }
        }
    }
}
