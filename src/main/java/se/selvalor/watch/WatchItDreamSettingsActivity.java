/*
 * Settings screen for the dream, built from the dreamprefs resource. After resume, after any
 * preference change and after a color result, refreshSettings writes summaries for the initial
 * message, the status bar and brightness choices, and shows the cached text color. A result for
 * request code 17 stores its color under GENERAL_TEXTCOLOR and updates that cache.
 */
package se.selvalor.watch;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.MenuItem;

@TargetApi(11)
public class WatchItDreamSettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * The dream reads these keys from the same default preferences, so renaming one makes its
	 * stored value unreachable.
	 */
	public static final String GENERAL_DREAM_FULLSCREEN = "DreamPrefs.fullscreen";
	public static final String GENERAL_DREAM_DIMSCREEN = "DreamPrefs.dimscreen";
	public static final String GENERAL_FONTSIZE = "DreamPrefs.fontsize";
	public static final String GENERAL_TEXTCOLOR = "DreamPrefs.textcolor";
	public static final String GENERAL_INITIAL_MESSAGE = "DreamPrefs.initialmessage";

	@Override
	protected void onResume() {
		super.onResume();
		refreshSettings();
	}

	/**
	 * Each preference is looked up and null-checked, so any one missing from the XML is skipped.
	 */
	@TargetApi(14)
	private void refreshSettings() {
		EditTextPreference prefInitialMessage = (EditTextPreference) findPreference(GENERAL_INITIAL_MESSAGE);
		if (prefInitialMessage != null) {
			prefInitialMessage.setSummary(getPreferenceScreen().getSharedPreferences().getString(
					GENERAL_INITIAL_MESSAGE, "Nothing to see..."));
		}

		SwitchPreference prefShowStatusBar = (SwitchPreference) findPreference(GENERAL_DREAM_FULLSCREEN);
		if (prefShowStatusBar != null) {
			prefShowStatusBar.setSummary(prefShowStatusBar.isChecked() ? "Will hide status bar"
					: "Will show status bar");
		}

		CheckBoxPreference prefDimScreen = (CheckBoxPreference) findPreference(GENERAL_DREAM_DIMSCREEN);
		if (prefDimScreen != null) {
			prefDimScreen.setSummary(prefDimScreen.isChecked() ? "Using full brightness"
					: "Dark room style");
		}

		// Gets the cached lastColor, not a value reread from preferences.
		ColorPreference prefTextColor = (ColorPreference) findPreference(GENERAL_TEXTCOLOR);
		if (prefTextColor != null) {
			prefTextColor.showColor(lastColor);
		}

	}

	/**
	 * Set in onCreate from preferences and again when a color result arrives.
	 */
	private int lastColor;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.xml.dreamprefs);
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// Uses the same default green as the dream, so both agree while no color is stored.
		lastColor = getPreferenceScreen().getSharedPreferences().getInt(GENERAL_TEXTCOLOR,
				Color.rgb(184, 245, 0));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			case 17:
				if (resultCode == RESULT_OK) {
					SharedPreferences mPreferences = PreferenceManager
							.getDefaultSharedPreferences(this);
					// A result without the extra stores the default green.
					int color = intent.getIntExtra("org.openintents.extra.COLOR",
							Color.rgb(184, 245, 0));
					SharedPreferences.Editor e = mPreferences.edit();
					e.putInt(GENERAL_TEXTCOLOR, color);
					e.commit();
					lastColor = color;
					// Runs after lastColor is updated, so the color preference shows the new
					// value.
					refreshSettings();
				}
				break;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		refreshSettings();		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		// The home arrow enabled in onCreate just closes this screen.
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
