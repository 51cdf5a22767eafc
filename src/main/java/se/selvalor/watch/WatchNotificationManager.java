/*
 * Receives posted notifications and forwards each one's message to WatchService.propagateMessage
 * with the sending app's label and package. The text comes from WatchService.ripNotification,
 * which gets the ticker text and the static content views from ZapCompatJB. Each posted
 * notification reloads the package manager and preferences and registers the refresh listener.
 * Removal runs the same extraction but only logs.
 */
package se.selvalor.watch;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.RemoteViews;

@TargetApi(18)
public class WatchNotificationManager extends NotificationListenerService {

	private String LOG_TAG = "WatchIt!";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onNotificationPosted(StatusBarNotification statusBarNotification) {
		// Refreshed on every notification, so both fields are set before they are used below.
		pm = getPackageManager();
		Log.d(LOG_TAG, "Connected");
		this.mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		this.mPreferences.registerOnSharedPreferenceChangeListener(prefRefresh);
		Notification notif = statusBarNotification.getNotification();
		RemoteViews views = ZapCompatJB.getStaticContentView(notif);

		// A notification without ticker text passes an empty string.
		String ticker = notif.tickerText == null ? "" : notif.tickerText.toString();

		String msg = WatchService.ripNotification(ticker, views);
		Log.e("WatchIt", "Notification received " + statusBarNotification.toString());

		String packageName = statusBarNotification.getPackageName();
		String appName;
		// If the sending app cannot be found, the notification is dropped and nothing is propagated.
		try {
			ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
			appName = pm.getApplicationLabel(ai).toString();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Uses the stored package name, so the icon can be loaded later from that package.
		WatchService.propagateMessage(this, this.mPreferences, appName,
				statusBarNotification.getPackageName(), msg, true, false);
	}

	/**
	 * True when the screen is off.
	 */
	private boolean phoneAsleep() {
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		return !powerManager.isScreenOn();
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification statusBarNotification) {
		Notification notif = statusBarNotification.getNotification();
		RemoteViews views = ZapCompatJB.getStaticContentView(notif);

		// Passes notif.toString() where the posted path passes tickerText, and the returned text
		// is not used.
		String ticker = notif.toString();
		WatchService.ripNotification(ticker, views);
		Log.e("WatchIt!", "Notification received " + statusBarNotification.toString());
	}

	private SharedPreferences mPreferences;

	/** Reloads the preferences whenever they change */
	private SharedPreferences.OnSharedPreferenceChangeListener prefRefresh = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Replaces the field with a fresh default-preferences object on any change.
			mPreferences = PreferenceManager.getDefaultSharedPreferences(WatchNotificationManager.this);
		}
	};

	private PackageManager pm;

	private String mIconString;
}
