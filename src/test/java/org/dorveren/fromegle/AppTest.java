package org.dorveren.fromegle;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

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
		Class<? extends Activity> main = Class.forName(start.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(main, start).setup().get();
	}

	@Test
	public void startsAsTheManifestSays() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof OmeglerLiteApplication);
		Omegler omegler = (Omegler) launch();
		assertSame(omegler.adapter, omegler.getListView().getAdapter());
		assertTrue(omegler.getListAdapter() instanceof OmegleAdapter);
	}
}
