/*
 * Turns each ACTION_ADD start request into a row in the SmartWatch host's notification event
 * provider, copying the "name" and "message" extras and stamping the current time. The service
 * then stops itself for that start ID.
 */
package se.selvalor.watch;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

/** Hands the messages of WatchService to the SmartWatch host app's notification provider. */
public class SampleExtensionService extends Service {
	private static final String LOG_TAG = "SampleExtensionService";
	public static final String ACTION_ADD = "com.sonyericsson.extras.liveware.extension.notificationsample.action.add";
	private static final Uri EVENT_URI = Uri
			.parse("content://com.sonyericsson.extras.liveware.aef.notification/event");

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or any other action inserts nothing but still reaches stopSelf below.
		if (intent != null && ACTION_ADD.equals(intent.getAction())) {
			ContentValues event = new ContentValues();
			event.put("display_name", intent.getStringExtra("name"));
			event.put("message", intent.getStringExtra("message"));
			event.put("publishedTime", System.currentTimeMillis());
			try {
				// Any exception from the insert is only logged, so the service still stops.
				getContentResolver().insert(EVENT_URI, event);
			} catch (Exception e) {
				Log.d(LOG_TAG, " SmartWatch failure: " + e.toString());
			}
		}
		// stopSelf(startId) stops only if no newer start has arrived, and START_NOT_STICKY keeps
		// the system from restarting the service with a null intent.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}
}
