/*
 * Tests WatchService's filtering and forwarding. Captured accessibility events go through
 * WatchServiceExDummy. The toast and notification helpers call WatchService.propagateMessage
 * directly with the two type flags swapped and report whether a SmartWatch intent started. Each
 * case first writes the shared-preference keys the filters read: per-app or default mode, block
 * keys, screen handling, sleep mode against ringer and battery, and the empty-message switch.
 * Hosts.forwarded pops one started intent, so each check consumes what the call before it
 * forwarded.
 */
package se.selvalor.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchServiceTest {
	/**
	 * Runs per test, installing the "App" package and a discharging battery before any message is
	 * sent.
	 */
	private Application app = Hosts.phone(BatteryManager.BATTERY_STATUS_DISCHARGING);
	private SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

	private WatchServiceExDummy connect() {
		WatchServiceExDummy service = Robolectric.buildService(WatchServiceExDummy.class).create().get();
		// Called by hand, since no system binds the accessibility service in a test.
		service.onServiceConnected();
		return service;
	}

	private static AccessibilityEvent event(String pkg, String className, String text) {
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName(pkg);
		event.setClassName(className);
		// A null text leaves the event's text list empty, which is the empty-message case.
		if (text != null) event.getText().add(text);
		return event;
	}

	private boolean toast(String msg) {
		// toast() passes false, true and notification() passes true, false for the type flags, and
		// each returns true only if a SmartWatch intent was started.
		WatchService.propagateMessage(app, preferences, "App", Hosts.PKG, msg, false, true);
		return Hosts.forwarded() != null;
	}

	private boolean notification(String msg) {
		WatchService.propagateMessage(app, preferences, "App", Hosts.PKG, msg, true, false);
		return Hosts.forwarded() != null;
	}

	@Test
	public void capturedToastAndNotificationAreForwarded() {
		WatchServiceExDummy service = connect();
		// The class name android.widget.Toast$TN marks a toast, and the forwarded intent carries
		// the package label, the text and the package.
		service.onAccessibilityEvent(event(Hosts.PKG, "android.widget.Toast$TN", "message"));
		Intent smartWatch = Hosts.forwarded();
		assertEquals("App", smartWatch.getStringExtra("name"));
		assertEquals("message", smartWatch.getStringExtra("message"));
		assertEquals(Hosts.PKG, smartWatch.getStringExtra("package"));
		// The last message is kept as name, newline, text, together with its package.
		assertEquals("App\nmessage", preferences.getString("lastMessage", null));
		assertEquals(Hosts.PKG, preferences.getString("lastPackage", null));
		// Broadcast 1 must be the Samsung accessory alert, and broadcast 2 carries the combined
		// text under "text".
		assertEquals("com.samsung.accessory.intent.action.ALERT_NOTIFICATION_ITEM",
				shadowOf(app).getBroadcastIntents().get(1).getAction());
		Intent metaWatch = shadowOf(app).getBroadcastIntents().get(2);
		assertEquals("App\nmessage", metaWatch.getStringExtra("text"));

		AccessibilityEvent posted = event(Hosts.PKG, "android.app.Notification", "news");
		Notification notification = new Notification();
		notification.contentView = new RemoteViews(Hosts.PKG, android.R.layout.simple_list_item_1);
		// A notification with a content view in the event's parcelable data still forwards the
		// event text.
		posted.setParcelableData(notification);
		service.onAccessibilityEvent(posted);
		assertEquals("news", Hosts.forwarded().getStringExtra("message"));

		AccessibilityEvent plain = event(Hosts.PKG, "android.app.Notification", "plain");
		plain.setParcelableData(new Notification());
		service.onAccessibilityEvent(plain);
		assertEquals("plain", Hosts.forwarded().getStringExtra("message"));
		// A notification without a content view, or an event with no parcelable data at all,
		// forwards its text too.
		service.onAccessibilityEvent(event(Hosts.PKG, "android.app.Notification", "bare"));
		assertEquals("bare", Hosts.forwarded().getStringExtra("message"));
	}

	@Test
	public void emptyAndUnknownEventsAreSkipped() {
		WatchServiceExDummy service = connect();
		// An event with no text is skipped by default, and so is one from a package the
		// PackageManager doesn't know.
		service.onAccessibilityEvent(event(Hosts.PKG, "android.widget.Toast$TN", null));
		assertNull(Hosts.forwarded());
		service.onAccessibilityEvent(event("com.example.unknown", "android.widget.Toast$TN", "spam"));
		assertNull(Hosts.forwarded());

		// preference_key_show_empty makes an empty event forward an empty string.
		preferences.edit().putBoolean("preference_key_show_empty", true).commit();
		service.onAccessibilityEvent(event(Hosts.PKG, "android.widget.Toast$TN", null));
		assertEquals("", Hosts.forwarded().getStringExtra("message"));
	}

	@Test
	public void flagsChooseToastsAndNotifications() {
		// Default mode 2 drops toasts and passes notifications. A per-app key, "settings>" plus
		// the package, overrides it, and mode 1 there does the opposite.
		preferences.edit().putInt("settings>default", 2).commit();
		assertFalse(toast("a"));
		assertTrue(notification("b"));
		preferences.edit().putInt("settings>" + Hosts.PKG, 1).commit();
		assertTrue(toast("c"));
		assertFalse(notification("d"));
	}

	@Test
	public void blockedAndRepeatedMessagesAreDropped() {
		// A key "block|" + name + "|" + text drops exactly that message from that app, so
		// "block|App|spam" stops "spam" but not "news".
		preferences.edit().putBoolean("block|App|spam", true).commit();
		assertFalse(toast("spam"));
		assertTrue(toast("news"));
		// Repeating the last text from the same app is dropped, but the same name and text under
		// another package, here the app's own, is forwarded.
		assertFalse(toast("news"));
		WatchService.propagateMessage(app, preferences, "App", app.getPackageName(), "news", false, true);
		assertTrue(Hosts.forwarded() != null);
	}

	@Test
	public void screenOnHoldsBackTheWatchButKeepsTheMessage() {
		// With preference_show_on_watch at 1, a lit screen holds the message back from the watch,
		// yet lastMessage is still updated. Once the screen is off, the next message goes through.
		preferences.edit().putInt("preference_show_on_watch", 1).commit();
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(true);
		assertFalse(toast("on"));
		assertEquals("App\non", preferences.getString("lastMessage", null));
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
		assertTrue(toast("off"));
	}

	@Test
	public void sleepModesFollowRingerAndBattery() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Each toast text differs, so the repeat filter never causes a drop here. Sleep mode 1
		// drops messages while the ringer is silent.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		preferences.edit().putInt("preference_sleep_mode", 1).commit();
		assertFalse(toast("1 silent"));
		preferences.edit().putInt("preference_sleep_mode", 3).commit();
		// Mode 3 lets a silent ringer through while the battery discharges.
		assertTrue(toast("3 silent"));
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		// Mode 3 drops messages only when silent and charging hold together.
		assertFalse(toast("3 silent charging"));
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// With a normal ringer, mode 3 forwards while charging, but mode 2 drops while charging.
		assertTrue(toast("3 charging"));
		preferences.edit().putInt("preference_sleep_mode", 2).commit();
		assertFalse(toast("2 charging"));
	}
}
