// Stand-in for Flurry's analytics SDK, which no registry here serves.
// It keeps the calls that OmeglerLiteApplication makes and sends nothing anywhere.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	public static class Builder {
		public Builder withLogEnabled(boolean enabled) {
			return this;
		}

		public Builder withContinueSessionMillis(long millis) {
			return this;
		}

		/**
		 * Ignores its arguments and starts nothing, unlike Flurry, whose build starts the agent
		 * with the key.
		 */
		public void build(Context context, String apiKey) {
		}
	}
}
