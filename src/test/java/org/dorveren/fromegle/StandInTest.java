package org.dorveren.fromegle;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ChatServer;

/** Tests against the chat stand-in, started in-process for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
	ChatServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; captcha off, so plain clients get paired.
		server = new ChatServer(0, false);
		// OMEGLE_ROOT is static, so each test points it at its own server.
		OmegleAPI.OMEGLE_ROOT = server.root();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static void type(Omegler omegler, int box, String text) {
		((EditText) omegler.findViewById(box)).setText(text);
	}

	/** The stranger's events up to and including the first that holds the text. */
	static String eventsUntil(OmegleAPI stranger, String text) {
		StringBuilder seen = new StringBuilder();
		for (int polls = 0; polls < 5; polls++) {
			for (OmegleEvent event : stranger.getEvents()) {
				seen.append(event).append('\n');
				if (event.toString().contains(text)) {
					return seen.toString();
				}
			}
		}
		return seen.toString();
	}
}
