/*
 * Supplies the notification's contentView, the only layout read on platforms before Jelly Bean.
 */
package se.selvalor.watch;

import android.app.Notification;
import android.util.Log;
import android.widget.RemoteViews;

public class ZapCompatPreJB extends ZapCompat {
    @Override
    public RemoteViews getContentView(Notification n) {
        Log.d("****WatchIt***","Classic notif");
        return n.contentView;
    }
}
