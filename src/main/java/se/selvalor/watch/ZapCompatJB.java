/*
 * Supplies a notification's expanded layout, bigContentView, when it has one and its standard
 * contentView otherwise; the result is null only when both are null, and the caller then keeps the
 * event text.
 */
package se.selvalor.watch;

import android.annotation.TargetApi;
import android.app.Notification;
import android.util.Log;
import android.widget.RemoteViews;

public class ZapCompatJB extends ZapCompat {
    @Override
    @TargetApi(16)
	public RemoteViews getContentView(Notification n) { return getStaticContentView(n); }

    @TargetApi(16)
	public static RemoteViews getStaticContentView(Notification n) {
		RemoteViews ret;
		ret = n.bigContentView;
		if(ret==null) {
			ret = n.contentView;
            Log.d("****WatchIt***","No big notif");
		} else {
            Log.d("****WatchIt***","Using big notif");
		}
		return ret;
	}
}
