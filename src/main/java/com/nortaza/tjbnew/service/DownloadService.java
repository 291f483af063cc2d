/*
 * Downloads one update package at a time. onStartCommand takes the url extra, turns it away while
 * TjbApp reports a download in progress, records the url, file name and save path in TjbApp's
 * static fields and starts a worker thread. That thread copies the HTTP body into the file,
 * refreshing a progress notification whenever the whole percent changes, then posts finishDownload
 * to the main thread. finishDownload clears the notification and the busy flag, shows the outcome
 * and on success hands the file to the package installer before the service stops.
 */
package com.nortaza.tjbnew.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;

import com.nortaza.tjbnew.R;
import com.nortaza.tjbnew.app.TjbApp;
import com.nortaza.tjbnew.utils.LogUtil;
import com.nortaza.tjbnew.utils.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update package named by the "url" extra into TjbApp.savePath, shows the progress
 * in a notification (layout update_download_notification_layout) and then offers the file to
 * the system installer.
 */
public class DownloadService extends Service {

	private static final String TAG = DownloadService.class.getSimpleName();
	/**
	 * One id serves every progress update and the final cancel, so the notification is replaced in
	 * place rather than stacked.
	 */
	private static final int NOTIFY_ID = 1;

	private TjbApp app;
	private NotificationManager mNotificationManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		app = (TjbApp) getApplication();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		String url = intent == null ? null : intent.getStringExtra("url");
		// A missing extra or a download already running returns here without touching the busy
		// flag or the running download's fields.
		if (url == null || app.isDownload()) {
			return START_NOT_STICKY;
		}
		app.setDownload(true);
		TjbApp.downUrl = url;
		// The file name is the text after the last slash, e.g. a url ending in /a/app.apk gives
		// app.apk.
		TjbApp.downTitle = url.substring(url.lastIndexOf('/') + 1);
		TjbApp.downSaveFileName = TjbApp.savePath + "/" + TjbApp.downTitle;
		ToastUtil.showToast(this, R.string.start_download_string);
		new Thread(new Runnable() {
			@Override
			public void run() {
				download();
			}
		}).start();
		return START_NOT_STICKY;
	}

	private void download() {
		File file = new File(TjbApp.downSaveFileName);
		boolean ok = false;
		try {
			// The save folder is created first because FileOutputStream fails when the parent
			// directory is missing.
			file.getParentFile().mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(TjbApp.downUrl).openConnection();
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int read, done = 0, shown = -1;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				done += read;
				// The product is taken in long so large files cannot overflow int: 30,000,000 of
				// 40,000,000 bytes gives 3,000,000,000 / 40,000,000 = 75. An unknown length (-1)
				// keeps the percent at 0.
				int percent = total > 0 ? (int) (done * 100L / total) : 0;
				// A notification is built only when the whole percent changes, not once per 8 KB
				// buffer.
				if (percent != shown) {
					shown = percent;
					notifyProgress(percent);
				}
			}
			out.close();
			in.close();
			conn.disconnect();
			ok = true;
		} catch (Exception e) {
			LogUtil.logE(TAG, "download failed: " + e);
		}
		// finishDownload must run on the main looper because it shows a toast and starts an
		// activity.
		final boolean success = ok;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				finishDownload(success);
			}
		});
	}

	private void notifyProgress(int percent) {
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.update_download_notification_layout);
		views.setTextViewText(R.id.name, TjbApp.downTitle);
		views.setTextViewText(R.id.tv_progress, percent + "%");
		views.setProgressBar(R.id.progressbar, 100, percent, false);
		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher).setContent(views).setOngoing(true);
		mNotificationManager.notify(NOTIFY_ID, builder.getNotification());
	}

	private void finishDownload(boolean success) {
		mNotificationManager.cancel(NOTIFY_ID);
		app.setDownload(false);
		ToastUtil.showToast(this, success ? R.string.download_complete : R.string.DL_fail);
		if (success) {
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(Uri.fromFile(new File(TjbApp.downSaveFileName)),
					"application/vnd.android.package-archive");
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(install);
		}
		// Runs after either outcome; the busy flag is already cleared, so a later start can
		// download again.
		stopSelf();
	}
}
