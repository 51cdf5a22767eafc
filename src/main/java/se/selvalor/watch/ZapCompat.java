/*
 * Returns the single helper that extracts a notification's RemoteViews, chosen on first use by
 * platform level: ZapCompatPreJB below Jelly Bean (API 16) and ZapCompatJB otherwise. The class is
 * loaded by name and created by reflection, any failure is rethrown as IllegalStateException, and
 * later calls reuse the cached instance.
 */
package se.selvalor.watch;

import android.app.Notification;
import android.os.Build;
import android.widget.RemoteViews;

public abstract class ZapCompat {
    private static ZapCompat sInstance;

	public static ZapCompat getInstance() {
        if(sInstance==null) {
            String clzName;
            if(Integer.parseInt(android.os.Build.VERSION.SDK)<Build.VERSION_CODES.JELLY_BEAN)
                clzName = "se.selvalor.watch.ZapCompatPreJB";
            else
                clzName = "se.selvalor.watch.ZapCompatJB";

            try {
                Class<? extends ZapCompat> clz = Class.forName(clzName).asSubclass(ZapCompat.class);
                sInstance = clz.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        return sInstance;
	}

    public abstract RemoteViews getContentView(Notification n);
}
