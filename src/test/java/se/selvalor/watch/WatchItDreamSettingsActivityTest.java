/*
 * Tests the dream's settings screen, opening it the way the system finds it: through the
 * settingsActivity attribute in WatchItDream's android.service.dream meta-data. The tests check
 * three things. Summaries must mirror stored values and checkbox state. The text colour must make
 * a round trip through the OpenIntents picker, using request code 17, and redraw the swatch. The
 * home arrow must close the screen.
 */
package se.selvalor.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class WatchItDreamSettingsActivityTest {

	/** Opens the settings as the system's daydream settings do: through the dream's meta-data. */
	private static WatchItDreamSettingsActivity open() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		XmlResourceParser meta = pm.getServiceInfo(new ComponentName(app, WatchItDream.class),
				PackageManager.GET_META_DATA).loadXmlMetaData(pm, "android.service.dream");
		// Skips the document start and any text until the first element, which carries the
		// settingsActivity attribute.
		while (meta.next() != XmlResourceParser.START_TAG) {
		}
		String settings = meta.getAttributeValue("http://schemas.android.com/apk/res/android",
				"settingsActivity");
		// The component comes from the meta-data string in package/class form, so the test opens
		// whatever the manifest metadata names.
		Intent intent = new Intent().setComponent(ComponentName.unflattenFromString(settings));
		return Robolectric.buildActivity(WatchItDreamSettingsActivity.class, intent).setup().get();
	}

	@Test
	public void summariesFollowTheValues() throws Exception {
		// The string is stored before the screen opens, so the summary must be read from storage
		// when the screen is created.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(WatchItDreamSettingsActivity.GENERAL_INITIAL_MESSAGE, "Hi").commit();
		WatchItDreamSettingsActivity activity = open();
		assertEquals("Hi", activity.findPreference(WatchItDreamSettingsActivity.GENERAL_INITIAL_MESSAGE)
				.getSummary());
		// With nothing else stored, the fullscreen, dimming and font size summaries show their
		// default texts.
		assertEquals("Will hide status bar",
				activity.findPreference(WatchItDreamSettingsActivity.GENERAL_DREAM_FULLSCREEN).getSummary());
		CheckBoxPreference dim = (CheckBoxPreference) activity
				.findPreference(WatchItDreamSettingsActivity.GENERAL_DREAM_DIMSCREEN);
		assertEquals("Dark room style", dim.getSummary());
		// Checking the box swaps the dim summary, so that summary follows the checkbox state
		// rather than staying fixed.
		dim.setChecked(true);
		assertEquals("Using full brightness", dim.getSummary());
		assertEquals("Medium", activity.findPreference(WatchItDreamSettingsActivity.GENERAL_FONTSIZE)
				.getSummary());
	}

	@Test
	public void colourComesFromThePicker() throws Exception {
		WatchItDreamSettingsActivity activity = open();
		// Position 3 is the colour entry, whose click starts the picker for a result.
		activity.getListView().performItemClick(null, 3, 3);
		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(17, picker.requestCode);
		assertEquals("org.openintents.action.PICK_COLOR", picker.intent.getAction());
		// The picker is seeded with the current colour, here the default rgb(184, 245, 0), since
		// nothing was stored.
		assertEquals(Color.rgb(184, 245, 0), picker.intent.getIntExtra("org.openintents.extra.COLOR", 0));

		// A RESULT_OK carrying a colour extra must both persist the int under GENERAL_TEXTCOLOR
		// and update the preference's swatch.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra("org.openintents.extra.COLOR", Color.BLUE));
		assertEquals(Color.BLUE, PreferenceManager.getDefaultSharedPreferences(activity)
				.getInt(WatchItDreamSettingsActivity.GENERAL_TEXTCOLOR, 0));
		// The swatch comes from a freshly bound view, so this checks the preference's own colour
		// value and not just storage.
		ColorDrawable swatch = (ColorDrawable) activity.findPreference(
				WatchItDreamSettingsActivity.GENERAL_TEXTCOLOR).getView(null, activity.getListView())
				.findViewById(R.id.swatch).getBackground();
		assertEquals(Color.BLUE, swatch.getColor());
	}

	@Test
	public void homeArrowCloses() throws Exception {
		WatchItDreamSettingsActivity activity = open();
		// android.R.id.home is the action bar's up arrow, and selecting it must finish the
		// activity.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}
}
