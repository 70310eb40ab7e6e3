package org.dorveren.fromegle;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/** Starts the manifest's launcher activity, as the device's launcher does. */
	static Activity launch() throws Exception {
		Intent start = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("org.dorveren.fromegle");
		// The class is read from the launch intent, so the test follows whatever the manifest
		// names.
		Class<? extends Activity> main = Class.forName(start.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(main, start).setup().get();
	}

	/** The text of the list's rows, a line each. */
	static String rows(ListActivity screen) {
		ListView list = screen.getListView();
		StringBuilder rows = new StringBuilder();
		// A null convertView makes getView build a fresh row each time.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.rowText);
			rows.append(text.getText()).append('\n');
		}
		return rows.toString();
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 passes with a 20 ms sleep each make the ten seconds. Idling runs the posted handler
		// work, which is how events reach the list.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("waited in vain");
	}

	@Test
	public void startsAsTheManifestSays() throws Exception {
		// The manifest's application class must be the one that is running.
		assertTrue(RuntimeEnvironment.getApplication() instanceof OmeglerLiteApplication);
		Omegler omegler = (Omegler) launch();
		assertSame(omegler.adapter, omegler.getListView().getAdapter());
		assertTrue(omegler.getListAdapter() instanceof OmegleAdapter);
	}
}
