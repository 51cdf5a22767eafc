/*
 * Tests WatchNotificationManager as a notification listener by posting built
 * StatusBarNotifications and checking which ones start the SmartWatch service. A notification from
 * a package not installed by Hosts.phone is dropped. A notification from the known package is
 * forwarded under its label "App" with the ticker text, whether or not it has a content view.
 */
package se.selvalor.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchNotificationManagerTest {

	private static StatusBarNotification posted(String pkg) {
		Notification notification = new Notification();
		notification.tickerText = "news";
		notification.contentView = new RemoteViews(Hosts.PKG, android.R.layout.simple_list_item_1);
		// Package and op package are the same string, and the notification carries ticker "news"
		// and a content view.
		return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification,
				Process.myUserHandle(), null, 0);
	}

	@Test
	public void postedNotificationIsForwardedUnderAppLabel() {
		Hosts.phone(BatteryManager.BATTERY_STATUS_DISCHARGING);
		WatchNotificationManager listener = Robolectric.buildService(WatchNotificationManager.class)
				.create().get();
		// The PackageManager doesn't know this package, so nothing is forwarded.
		listener.onNotificationPosted(posted("com.example.unknown"));
		assertNull(Hosts.forwarded());

		listener.onNotificationPosted(posted(Hosts.PKG));
		Intent smartWatch = Hosts.forwarded();
		assertEquals("App", smartWatch.getStringExtra("name"));
		assertEquals("news", smartWatch.getStringExtra("message"));

		StatusBarNotification plain = posted(Hosts.PKG);
		// Without a content view, the ticker text is still what gets forwarded.
		plain.getNotification().contentView = null;
		plain.getNotification().tickerText = "plain";
		listener.onNotificationPosted(plain);
		assertEquals("plain", Hosts.forwarded().getStringExtra("message"));
	}
}
