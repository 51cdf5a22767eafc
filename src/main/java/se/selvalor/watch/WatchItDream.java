/*
 * Shows the latest notification message on a daydream and moves it to a random spot every five
 * seconds. On attach it applies the display, color and font preferences, shows the initial
 * message, clears "lastMessage", registers a preference listener and starts the timer. The
 * listener copies each non-empty "lastMessage" into lastMsg and loads the icon of the app in
 * "lastPackage". The timer task redraws lastMsg and attaches that icon once. Tapping the message
 * parks it top-left for two ticks, other buttons open feedback, rating or donation and end the
 * dream, and a static reference tells callers whether a dream is attached.
 */
package se.selvalor.watch;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.dreams.DreamService;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

@TargetApi(17)
public class WatchItDream extends DreamService {

	@Override
	public void onAttachedToWindow() {
		// Set before any other setup and cleared in onDetachedFromWindow, so isInstanceCreated is
		// true exactly while the dream is attached.
		instance = this;
		// dreaming started
		super.onAttachedToWindow();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Interactive, so touches reach the dream's views and handleAction can run instead of the
		// touch ending the dream.
		setInteractive(true);
		setFullscreen(mPreferences.getBoolean(
				WatchItDreamSettingsActivity.GENERAL_DREAM_FULLSCREEN, true));
		// The dim-screen preference goes straight to setScreenBright, so a checked box means full
		// brightness and the default false keeps the screen dimmed.
		setScreenBright(mPreferences.getBoolean(
				WatchItDreamSettingsActivity.GENERAL_DREAM_DIMSCREEN, false));
		textColor = mPreferences.getInt(
				WatchItDreamSettingsActivity.GENERAL_TEXTCOLOR, Color.rgb(184, 245, 0));

		setContentView(R.layout.daydream);

		txtView = (TextView) findViewById(R.id.msg);
		txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mPreferences.getInt(
				WatchItDreamSettingsActivity.GENERAL_FONTSIZE, 20));

		playground = (RelativeLayout) findViewById(R.id.playground);
		// Runs before the first layout pass, so showMsg takes its display-size branch here.
		showMsg(mPreferences.getString(
				WatchItDreamSettingsActivity.GENERAL_INITIAL_MESSAGE, "Nothing to see..."));
		// Written before the listener is registered, so this clear never reaches prefRefresh, and
		// lastMsg keeps the initial message until a non-empty message arrives.
		Editor editor = mPreferences.edit();
		editor.putString("lastMessage", "");
		editor.commit();
		mPreferences.registerOnSharedPreferenceChangeListener(prefRefresh);
		// Removing first leaves at most one pending run of the task, even if the window is
		// attached again.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, interval);

	}

	/** Picks up the latest message and the icon of the app that sent it */
	private OnSharedPreferenceChangeListener prefRefresh = new OnSharedPreferenceChangeListener() {

		// Ignores the key and rereads both values on every change, so a change to any preference
		// reloads the message and icon.
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			String msg = mPreferences.getString("lastMessage", "");
			// An empty message leaves the previous lastMsg in place.
			if (msg.length() > 0) {
				lastMsg = msg;
			}
			String pkg = mPreferences.getString("lastPackage", "");
			if (!"".equals(pkg)) {
				PackageManager pm = getPackageManager();
				try {
					ApplicationInfo app = pm.getApplicationInfo(pkg, 0);
					lastIcon = app.loadIcon(pm);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Read by each timer tick and written by both showMsg and the listener.
	 */
	String lastMsg = null;
	private int textColor;
	/**
	 * Used once by showMsg and then set back to null; the drawable stays on the text view until
	 * another icon replaces it.
	 */
	Drawable lastIcon = null;

	private void showMsg(String msg) {

		int w = playground.getWidth();
		int h = playground.getHeight();

		// Before the first layout pass the playground reports 0 size, so the display size is used
		// with the same shares as below. For example, a 1080x1920 display gives a left margin of
		// 0..539 and a top margin of 0..1535.
		if (w == 0 || h == 0) {
			metrics = new DisplayMetrics();

			WindowManager wm = getWindowManager();
			Display display = wm.getDefaultDisplay();

			display.getMetrics(metrics);

			txtView.setText(msg);
			h = metrics.heightPixels * 8 / 10;
			w = metrics.widthPixels * 5 / 10;

		} else {
			h = h * 8 / 10;
			w = w * 5 / 10;
			txtView.setText(msg);
		}
		// Math.random is in [0,1), so each margin stays below its share; a 1000x600 playground
		// gives shares 500 and 480, and a draw of 0.5 gives margins 250 and 240.
		h = (int) (Math.random() * h);
		w = (int) (Math.random() * w);
		RelativeLayout.LayoutParams layoutParams = (LayoutParams) txtView.getLayoutParams();
		layoutParams.setMargins(w, h, 0, 0);
		txtView.setTextColor(textColor);
		lastMsg = msg;
		// Only a newly loaded icon is applied; after that a redraw leaves the current drawable
		// untouched.
		if (lastIcon != null) {
			txtView.setCompoundDrawablesRelativeWithIntrinsicBounds(lastIcon, null, null, null);
			lastIcon = null;
		}
	}

	@Override
	public void onDetachedFromWindow() {
		// dreaming ended
		if (mHandler != null) {
			mHandler.removeCallbacks(mUpdateTimeTask);
		}
		// Unregistering stops the detached dream from loading messages and icons.
		mPreferences.unregisterOnSharedPreferenceChangeListener(prefRefresh);
		instance = null;
		super.onDetachedFromWindow();
	}

	// Move the message back to the corner, or launch feedback, donate or rate and end the dream
	public void handleAction(View view) {
		switch (view.getId()) {
			case R.id.msg:
				RelativeLayout.LayoutParams layoutParams = (LayoutParams) txtView.getLayoutParams();
				layoutParams.setMargins(0, 0, 0, 0);
				txtView.requestLayout();
				// Returns early so the dream keeps running; the next two ticks skip the redraw, so
				// the message stays in the corner for 10 to 15 seconds at the 5000 ms interval.
				skip += 2;
				return;
			case R.id.feedback:
				String[] mailto = { "feedback@mail.example" };
				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mailto);
				sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						getResourceString(R.string.mail_subject));
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						getResourceString(R.string.mail_body));
				sendIntent.setType("message/rfc822");
				// NEW_TASK is set because a service, not an activity, starts the activity.
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					Intent chooserIntent = Intent.createChooser(sendIntent, "Zap's SendMail");
					chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(chooserIntent);
				} catch (Exception ex) {
					Toast.makeText(this, "Failed to start feedback: " + ex.getMessage(),
							Toast.LENGTH_LONG).show();
				}
				break;
			// Falls through to finish, so tapping the background ends the dream.
			case R.id.playground:
				break;
			case R.id.rate: {
				String appPackageName = "se.selvalor.watch";
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
						+ appPackageName));
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent);
				} catch (Exception ex) {
					Toast.makeText(this, "Failed to start market: " + ex.getMessage(),
							Toast.LENGTH_LONG).show();
				}

				break;
			}
			case R.id.donate:
				try {
					Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
							+ "se.selvalor.freebeer"));
					intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent2);
				} catch (Exception e) {
					Toast.makeText(this, "Sorry, no market: " + e.getMessage(), Toast.LENGTH_LONG)
							.show();
				}
				break;
			// Shows the toast and still reaches finish.
			default:
				Toast.makeText(this, "Not yet implemented", Toast.LENGTH_SHORT).show();

		}
		finish();
	}

	static private DreamService instance = null;

	public static boolean isInstanceCreated() {
		return instance != null;
	}

	/**
	 * The number of coming timer ticks that skip the redraw, raised by tapping the message.
	 */
	int skip = 0;

	/** Used to execute timed refreshes */
	private Handler mHandler = new Handler();

	/** When to regenerate the top text */
	private int interval = 5000;

	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			// Taken before the work, so the next run is due one interval after this one began, not
			// after it ended.
			final long start = SystemClock.uptimeMillis();

			if (skip > 0) {
				--skip;
			} else {
				showMsg(lastMsg);
			}
			// Reschedules itself, so the loop ends only when onDetachedFromWindow removes the
			// callback.
			mHandler.postAtTime(this, start + interval);
		}
	};

	private SharedPreferences mPreferences;
	private TextView txtView;
	private DisplayMetrics metrics;
	private RelativeLayout playground;

	protected Object mActionMode;

	private String getResourceString(int id) {
		return getResources().getString(id);
	}

}
