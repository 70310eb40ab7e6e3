/*
 * Sets up the application: ACRA crash reporting sends reports silently to the configured form
 * address, and Flurry analytics starts with logging off and a 60-second session continuation.
 */
package org.dorveren.fromegle;

import android.app.Application;

import com.flurry.android.FlurryAgent;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "", formUri = "http://reports.example/errors.php", mode = ReportingInteractionMode.SILENT)
public class OmeglerLiteApplication extends Application {
	@Override
	public void onCreate() {
		ACRA.init(this);
		super.onCreate();
		new FlurryAgent.Builder().withLogEnabled(false)
				.withContinueSessionMillis(60000)
				.build(this, "YOUR_FLURRY_API_KEY");
	}
}
