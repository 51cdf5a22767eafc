/*
 * Uses the main screen's test menu item to produce a real forwarded intent, replays that intent
 * into SampleExtensionService, and checks the resulting content-provider insert. Hosts.phone runs
 * first so that the sending app and a discharging battery exist before the menu path forwards
 * anything.
 */
package se.selvalor.watch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.BatteryManager;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;

@RunWith(RobolectricTestRunner.class)
public class SampleExtensionServiceTest {

	@Test
	public void forwardedMessageBecomesSmartWatchEvent() {
		Application app = Hosts.phone(BatteryManager.BATTERY_STATUS_DISCHARGING);
		ZapWatchActivity main = Robolectric.setupActivity(ZapWatchActivity.class);
		// The menu item forwards the fixed "Testing" / "Hello World!" message that the assertions
		// below expect.
		shadowOf(main).clickMenuItem(R.id.menu_test);
		Intent intent = Hosts.forwarded();

		// startCommand(0, 1) passes flags 0 and start ID 1, and that same ID must come back
		// through stopSelf.
		SampleExtensionService service = Robolectric.buildService(SampleExtensionService.class, intent)
				.create().startCommand(0, 1).get();
		List<InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
		assertEquals(1, inserts.size());
		assertEquals("content://com.sonyericsson.extras.liveware.aef.notification/event",
				inserts.get(0).getUri().toString());
		ContentValues event = inserts.get(0).getContentValues();
		assertEquals("Testing", event.getAsString("display_name"));
		assertEquals("Hello World!", event.getAsString("message"));
		// The service must have stopped itself with start ID 1.
		assertEquals(1, shadowOf(service).getStopSelfId());
	}
}
