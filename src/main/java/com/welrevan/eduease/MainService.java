/*
 * Runs a background poll that requests the current domain's /mob/ page every 15 minutes, sending
 * the web view's cookies and storing any cookies the reply sets back into CookieManager. After
 * each request it reads cookie_news_num from the cookie jar and posts one notification when the
 * value is above zero. The domain comes from the start intent or, failing that, the stored
 * CurDomain preference. It is kept in a volatile field that the single poller thread reads on each
 * run, and onDestroy shuts that thread down.
 */
package com.welrevan.eduease;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Polls the current domain's home page while notifications are on and posts a notification when
 * its cookie_news_num cookie counts new messages.
 */
public class MainService extends Service {
	/**
	 * A single fixed ID, so each new notify call replaces the earlier notification instead of
	 * adding another.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "messages";

	/**
	 * Created on the first start command and kept for the service's life, so later starts only
	 * update mDomain and one schedule runs.
	 */
	private ScheduledExecutorService mPoller;
	/**
	 * Written on the main thread by onStartCommand and read on the poller thread, so a new domain
	 * takes effect at the next poll without rescheduling.
	 */
	private volatile String mDomain;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Unset counts as on; when off the service stops before scheduling, so no request is made.
		if (!sharedPreferences.getBoolean("receive_notify", true)) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// A sticky restart delivers a null intent, which falls back to the stored CurDomain.
		String domain = intent == null ? null : intent.getStringExtra("domain");
		mDomain = domain != null ? domain : sharedPreferences.getString("CurDomain", null);
		if (mPoller == null) {
			mPoller = Executors.newSingleThreadScheduledExecutor();
			// Delay 0 runs the first poll at once; later polls start 900000 ms (15 minutes) after
			// the previous one ends, so a slow request pushes them back.
			mPoller.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					poll();
				}
			}, 0, 900000, TimeUnit.MILLISECONDS);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mPoller != null) {
			mPoller.shutdownNow();
		}
		super.onDestroy();
	}

	private void poll() {
		// Read once so the empty check and the URL use the same value; with no domain this run is
		// skipped and the schedule keeps going.
		String domain = mDomain;
		if (domain == null || domain.isEmpty()) {
			return;
		}
		String url = "https://" + domain + "/mob/";
		CookieManager cookieManager = CookieManager.getInstance();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			String cookies = cookieManager.getCookie(url);
			if (cookies != null) {
				connection.setRequestProperty("Cookie", cookies);
			}
			// Sends the request; the status is not checked, so cookies from any response are
			// stored.
			connection.getResponseCode();
			// Header names are case-insensitive, and not every client's header map is.
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
					for (String setCookie : header.getValue()) {
						// Stored in the WebView's shared jar, so the web view sees them too and
						// the read below includes them.
						cookieManager.setCookie(url, setCookie);
					}
				}
			}
			connection.disconnect();
		} catch (IOException e) {
			Log.e("MainService", "poll " + url, e);
			return;
		}
		// The count comes from the merged jar, e.g. "a=1; cookie_news_num=3" matches "3" and posts
		// 3, while "cookie_news_num=0" posts nothing.
		String cookies = cookieManager.getCookie(url);
		if (cookies != null) {
			Matcher matcher = Pattern.compile("cookie_news_num=(\\d+)").matcher(cookies);
			if (matcher.find() && Integer.valueOf(matcher.group(1)) > 0) {
				showNotification(domain, Integer.valueOf(matcher.group(1)));
			}
		}
	}

	private void showNotification(String domain, int count) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android O and later require a channel; creating one with an existing ID is allowed.
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		Intent intent = new Intent(this, Activity2.class);
		intent.putExtra("url", "https://" + domain + "/mob/user_jump.php?type=1");
		// Needed because the activity is started from a service context, not from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		builder.setSmallIcon(R.mipmap.ic_launcher)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(getString(R.string.new_messages, count))
			.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
			.setAutoCancel(true);
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}
}
