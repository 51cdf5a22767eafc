/*
 * Tests WatchItDream, which dream() hosts by hand: it builds the service, gives it a phone window
 * the way the system would, and fires onAttachedToWindow so the layout exists. The tests cover
 * three things. The initial message must take its styling from stored preferences. Messages
 * forwarded by WatchService.propagateMessage must appear on 5-second main-looper ticks, and a tap
 * must park the current message. The buttons must launch intents and end the dream.
 */
package se.selvalor.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.android.internal.policy.PhoneWindow;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class WatchItDreamTest {
	/**
	 * Field initialisers run before each test, installing the app labelled "App" that the
	 * forwarded messages are named after.
	 */
	private final Application app = Hosts.phone(BatteryManager.BATTERY_STATUS_DISCHARGING);
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

	/** Does the system's part of hosting a dream. */
	private WatchItDream dream() {
		WatchItDream dream = Robolectric.buildService(WatchItDream.class).create().get();
		// Sets the dream as its base context's outer context, as the system does when it creates a
		// service.
		ReflectionHelpers.callInstanceMethod(dream.getBaseContext(), "setOuterContext",
				ClassParameter.from(Context.class, dream));
		Window window = new PhoneWindow(dream);
		WindowManager windowManager = (WindowManager) dream.getSystemService(Context.WINDOW_SERVICE);
		window.setWindowManager(windowManager, null, null);
		// DreamService's findViewById and content view go through mWindow, so the window is stored
		// there before onAttachedToWindow runs.
		ReflectionHelpers.setField(dream, "mWindow", window);
		windowManager.addView(window.getDecorView(), window.getAttributes());
		dream.onAttachedToWindow();
		return dream;
	}

	private static void tick() {
		// One tick advances the main looper by 5000 ms, and the tests count ticks to step the
		// dream's timed updates.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
	}

	private static RelativeLayout.LayoutParams place(TextView msg) {
		return (RelativeLayout.LayoutParams) msg.getLayoutParams();
	}

	@Test
	public void showsInitialMessageInStoredColourAndSize() {
		preferences.edit().putString(WatchItDreamSettingsActivity.GENERAL_INITIAL_MESSAGE, "Hi")
				.putInt(WatchItDreamSettingsActivity.GENERAL_TEXTCOLOR, Color.RED)
				.putInt(WatchItDreamSettingsActivity.GENERAL_FONTSIZE, 30).commit();
		TextView msg = dream().findViewById(R.id.msg);
		assertEquals("Hi", msg.getText().toString());
		assertEquals(Color.RED, msg.getCurrentTextColor());
		// The stored size is in sp: 30 times scaledDensity gives the expected pixel size.
		assertEquals(30 * app.getResources().getDisplayMetrics().scaledDensity, msg.getTextSize(), 0.01);
	}

	@Test
	public void showsForwardedMessageAndParksOnTap() {
		TextView msg = dream().findViewById(R.id.msg);
		WatchService.propagateMessage(app, preferences, "App", Hosts.PKG, "news", false, true);
		tick();
		// A forwarded message is shown as name, newline, text, with a drawable at the start.
		assertEquals("App\nnews", msg.getText().toString());
		assertNotNull(msg.getCompoundDrawablesRelative()[0]);

		// After a tap the next message waits. Two ticks later the old text is still shown at
		// margins 0,0, and only the third tick shows "later".
		msg.performClick();
		WatchService.propagateMessage(app, preferences, "App", Hosts.PKG, "later", false, true);
		tick();
		tick();
		assertEquals("App\nnews", msg.getText().toString());
		assertEquals(0, place(msg).leftMargin + place(msg).topMargin);
		tick();
		assertEquals("App\nlater", msg.getText().toString());
	}

	@Test
	public void buttonsStartTheirIntentsAndEndTheDream() {
		WatchItDream dream = dream();
		dream.findViewById(R.id.donate).performClick();
		// Clicking a button stops the dream, and the donate button also opens the market page of
		// se.selvalor.freebeer.
		assertTrue(shadowOf(dream).isStoppedBySelf());
		assertEquals("market://details?id=se.selvalor.freebeer",
				shadowOf(app).getNextStartedActivity().getDataString());
		dream.findViewById(R.id.rate).performClick();
		assertEquals("market://details?id=se.selvalor.watch",
				shadowOf(app).getNextStartedActivity().getDataString());
		dream.findViewById(R.id.feedback).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
		dream.findViewById(R.id.playground).performClick();
		// The playground button starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
