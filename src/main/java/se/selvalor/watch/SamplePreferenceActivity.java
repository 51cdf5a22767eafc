/*
 * Fills a preference screen from R.xml.preference, whose values land in the default shared
 * preferences that the tests read back.
 */
package se.selvalor.watch;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings that WatchService reads. */
public class SamplePreferenceActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);
	}
}
