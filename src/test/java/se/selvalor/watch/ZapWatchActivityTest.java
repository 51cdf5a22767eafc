/*
 * Tests ZapWatchActivity's buttons and menu. Each button click is checked through the next
 * activity intent it starts: a mail chooser, the market page, or one of three system settings
 * screens. The test menu item forwards a fixed "Testing" / "Hello World!" message to the
 * SmartWatch service, the Samsung and MetaWatch broadcasts, and lastMessage. Any other menu item
 * only shows a toast.
 */
package se.selvalor.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZapWatchActivityTest {
	/**
	 * Each test gets a fresh activity, created and resumed by setupActivity.
	 */
	private final ZapWatchActivity activity = Robolectric.setupActivity(ZapWatchActivity.class);

	private Intent click(int id) {
		activity.findViewById(id).performClick();
		// getNextStartedActivity pops the intent, so each click is read once, and the result is
		// null if nothing started.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void feedbackOpensMailChooser() {
		Intent chooser = click(R.id.feedback);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(activity.getString(R.string.mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.mail_body), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void rateOpensMarket() {
		assertEquals("market://details?id=se.selvalor.watch", click(R.id.rate).getDataString());
	}

	@Test
	public void settingsButtonsOpenSystemSettings() {
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, click(R.id.launch_security).getAction());
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, click(R.id.launch_access).getAction());
		assertEquals(Settings.ACTION_DISPLAY_SETTINGS, click(R.id.launch_dreamsettings).getAction());
	}

	@Test
	public void menuTestForwardsHelloWorld() {
		Application app = Hosts.phone(BatteryManager.BATTERY_STATUS_DISCHARGING);
		// Hosts.phone runs before the click so the installed package and battery state are in
		// place when the message is forwarded.
		shadowOf(activity).clickMenuItem(R.id.menu_test);

		Intent smartWatch = Hosts.forwarded();
		assertEquals(SampleExtensionService.ACTION_ADD, smartWatch.getAction());
		assertEquals("Hello World!", smartWatch.getStringExtra("message"));
		assertEquals("Testing", smartWatch.getStringExtra("name"));
		// Exactly two broadcasts carry the Samsung alert or MetaWatch actions, and the filter
		// leaves out the sticky battery broadcast.
		assertEquals(2, shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getAction().equals(
				"com.samsung.accessory.intent.action.ALERT_NOTIFICATION_ITEM")
				|| i.getAction().equals("org.metawatch.manager.NOTIFICATION")).count());
		assertEquals("Testing\nHello World!",
				PreferenceManager.getDefaultSharedPreferences(app).getString("lastMessage", null));
	}

	@Test
	public void otherMenuItemIsNotYetImplemented() {
		// android.R.id.copy reaches the branch that only shows the toast.
		shadowOf(activity).clickMenuItem(android.R.id.copy);
		assertTrue(ShadowToast.showedToast("Not yet implemented"));
	}
}
