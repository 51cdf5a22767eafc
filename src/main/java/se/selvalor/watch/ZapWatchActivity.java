/*
 * Main screen of the app. Its options menu and buttons open system settings, the preferences
 * screen, an email feedback chooser and the market page, and one menu item sends a test message.
 * The test goes through WatchService.propagateMessage as a notification from the app's own
 * package. It therefore skips the duplicate check and, with the default flags of 3, reaches the
 * watch targets when the screen, sleep-mode and block rules allow.
 */
package se.selvalor.watch;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

public class ZapWatchActivity extends Activity {
	/**
	 * The settings intents are built once and reused on each button press.
	 */
	private static final Intent sSettingsIntent = new Intent(
			Settings.ACTION_ACCESSIBILITY_SETTINGS);
	private static final Intent sSecurityIntent = new Intent(
			Settings.ACTION_SECURITY_SETTINGS);
	private static final Intent dSettingsIntent = new Intent(
			Settings.ACTION_DISPLAY_SETTINGS);

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		new BackupManager(getApplicationContext());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    switch (id) {
        case android.R.id.home:
            // app icon in action bar clicked; go home
            Intent intent = new Intent(this, ZapWatchActivity.class);
            // CLEAR_TOP returns to an existing instance of this activity and finishes any
            // activities above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            break;
	    case R.id.menu_test:
	    	SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	    	WatchService.propagateMessage(this, mPreferences, "Testing", getPackageName(), "Hello World!", true, false);
	    	break;
	    default:
	        Toast.makeText(this, "Not yet implemented", Toast.LENGTH_SHORT).show();
	    	break;
	    }
	    // Every item, handled or not, is reported as consumed.
	    return true;
	}

	/**
	 * Handles a click on a view by switching on its id; unknown ids show a toast.
	 */
	public void handleAction(View v) {
		switch (v.getId()) {
		case R.id.feedback:
			// send feedback
			String[] mailto = { "feedback@mail.example" };

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResourceString(R.string.mail_subject));
			sendIntent.putExtra(Intent.EXTRA_TEXT, getResourceString(R.string.mail_body));
			// The message/rfc822 type limits the chooser to apps that handle email.
			sendIntent.setType("message/rfc822");

			// A launch failure is shown in a toast instead of ending the activity.
			try {
				startActivity(Intent.createChooser(sendIntent, "Zap's SendMail"));
			} catch (Exception e) {
				Toast.makeText(this, "Failed to start feedback: " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.rate:
			// rate in marketplace
			String appPackageName = "se.selvalor.watch";
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, 
					Uri.parse("market://details?id=" + appPackageName));
			// NO_HISTORY keeps the market screen off the back stack once the user leaves it.
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                          		Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			try {
				startActivity(marketIntent);
			} catch (Exception e) {
				Toast.makeText(this, "Failed to start market: " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.launch_security:
			startActivity(sSecurityIntent);
			break;
		case R.id.launch_access:
			startActivity(sSettingsIntent);
			break;
		case R.id.launch_prefs:
			Intent myPrefsIntent = new Intent(this, SamplePreferenceActivity.class);
			startActivity(myPrefsIntent);
			break;
		case R.id.launch_dreamsettings:
			startActivity(dSettingsIntent);
			break;
		default:
			Toast.makeText(this, "Not yet implemented", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	private String getResourceString(int id) {
		return getResources().getString(id);
	}
}
