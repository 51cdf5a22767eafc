/*
 * Subclass of WatchService that, on connection, sets itself up at run time to receive only
 * notification-state-changed events with a 100 ms notification timeout. It then lets the base
 * class set up its package manager, preferences and compat helper. Events are logged and passed to
 * the base handler unchanged.
 */
package se.selvalor.watch;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

/**
 * Generic service for intercepting Toast and Notification messages.
 */
public class WatchServiceExDummy extends WatchService {
	private static final String LOG_TAG = WatchServiceExDummy.class.getSimpleName();
	
    @Override
	public void onServiceConnected() {
		Log.d(LOG_TAG,"Connected");
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
        info.notificationTimeout = 100;
        setServiceInfo(info);		
		
		super.onServiceConnected();
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		Log.d(LOG_TAG,"onAccessibilityEvent");
		super.onAccessibilityEvent(event);
	}
}
