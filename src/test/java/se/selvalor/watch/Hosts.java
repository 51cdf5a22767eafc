package se.selvalor.watch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import org.robolectric.RuntimeEnvironment;

/** What Android and the other apps hold on a phone, set up for a test. */
final class Hosts {
	static final String PKG = "com.example.app";

	/** Installs a sending app labelled "App" and sends the sticky battery state. */
	static Application phone(int batteryStatus) {
		Application app = RuntimeEnvironment.getApplication();
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = PKG;
		ai.nonLocalizedLabel = "App";
		PackageInfo pi = new PackageInfo();
		pi.packageName = PKG;
		pi.applicationInfo = ai;
		shadowOf(app.getPackageManager()).installPackage(pi);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, batteryStatus));
		return app;
	}

	/** The next SmartWatch service intent, or null when nothing was forwarded. */
	static Intent forwarded() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}
}
