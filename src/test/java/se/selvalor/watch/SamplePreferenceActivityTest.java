/*
 * Walks from the main screen to the settings, changes the default handling through a list dialog,
 * and checks both that the choice is stored as an int and that WatchService obeys it.
 */
package se.selvalor.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SamplePreferenceActivityTest {

	private SamplePreferenceActivity open(Intent intent) {
		return Robolectric.buildActivity(SamplePreferenceActivity.class, intent).setup().get();
	}

	@Test
	public void choiceIsStoredAsIntAndObeyed() {
		ZapWatchActivity main = Robolectric.setupActivity(ZapWatchActivity.class);
		main.findViewById(R.id.launch_prefs).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SamplePreferenceActivity.class.getName(), intent.getComponent().getClassName());

		SamplePreferenceActivity prefs = open(intent);
		assertEquals("Toasts and notifications", prefs.findPreference("settings>default").getSummary());
		// List item 1 opens a choice dialog, and the main looper must idle before the dialog
		// exists to be looked up.
		prefs.getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Dialog item 1 is stored as the int 2, as asserted below, so an entry's position is not
		// its stored value.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals(2, preferences.getInt("settings>default", 0));
		Hosts.phone(BatteryManager.BATTERY_STATUS_DISCHARGING);
		// With default mode 2, a message sent with the toast flags (false, true) is dropped, so no
		// SmartWatch service intent is started.
		WatchService.propagateMessage(main, preferences, "App", Hosts.PKG, "toast", false, true);
		assertNull(Hosts.forwarded());

		// Reopening the screen rebuilds it from storage, so this summary reflects the persisted
		// int rather than in-memory state.
		assertEquals("Notifications only", open(intent).findPreference("settings>default").getSummary());
	}
}
