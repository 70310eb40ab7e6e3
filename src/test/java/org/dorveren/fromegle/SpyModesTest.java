package org.dorveren.fromegle;

import static org.dorveren.fromegle.AppTest.launch;
import static org.dorveren.fromegle.AppTest.rows;
import static org.dorveren.fromegle.AppTest.waitFor;
import static org.dorveren.fromegle.ChatTest.eventsUntil;
import static org.dorveren.fromegle.ChatTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class SpyModesTest {
	ChatServer server;

	@Before
	public void startServer() throws Exception {
		server = new ChatServer(0, false);
		OmegleAPI.OMEGLE_ROOT = server.root();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void askAQuestionAndWatchTwoStrangers() throws Exception {
		Omegler omegler = (Omegler) launch();
		type(omegler, R.id.topics, "Cats or dogs?");
		omegler.findViewById(R.id.ask).performClick();
		assertEquals(View.GONE, omegler.findViewById(R.id.sendRow).getVisibility());
		OmegleAPI one = new OmegleAPI();
		OmegleAPI two = new OmegleAPI();
		one.connectSpyMode();
		two.connectSpyMode();
		waitFor(() -> rows(omegler).equals("Waiting...\nQuestion to Discuss: Cats or dogs?\nConnected!\n"));

		one.sendMsg("cats");
		waitFor(() -> rows(omegler).endsWith("Connected!\ncats\n"));
		assertEquals(OmegleEvent.STRANGER_1, ((OmegleEvent) omegler.adapter.getItem(3)).type);
		two.startTyping();
		waitFor(() -> rows(omegler).endsWith("cats\nStranger 2 is Typing...\n"));
		two.sendMsg("dogs");
		waitFor(() -> rows(omegler).endsWith("cats\ndogs\n"));
		assertEquals(OmegleEvent.STRANGER_2, ((OmegleEvent) omegler.adapter.getItem(4)).type);

		one.disconnect();
		two.disconnect();
		waitFor(() -> rows(omegler).endsWith("dogs\nStranger 1 Disconnected.\nStranger 2 Disconnected.\n"));
		omegler.loop.join();
		assertFalse(omegler.api.isConnected());
	}

	@Test
	public void discussAnotherUsersQuestion() throws Exception {
		Omegler omegler = (Omegler) launch();
		omegler.findViewById(R.id.discuss).performClick();
		waitFor(() -> rows(omegler).equals("Waiting...\n"));
		OmegleAPI stranger = new OmegleAPI();
		OmegleAPI spy = new OmegleAPI();
		stranger.connectSpyMode();
		spy.connectSpyMode("Tea or coffee?");
		waitFor(() -> rows(omegler).equals("Waiting...\nQuestion to Discuss: Tea or coffee?\nConnected!\n"));
		assertEquals(View.VISIBLE, omegler.findViewById(R.id.sendRow).getVisibility());

		stranger.sendMsg("tea");
		waitFor(() -> rows(omegler).endsWith("Connected!\ntea\n"));
		type(omegler, R.id.message, "coffee");
		omegler.findViewById(R.id.send).performClick();
		assertTrue(eventsUntil(stranger, "gotMessage").contains("[ gotMessage | coffee | ]"));
		assertTrue(eventsUntil(spy, "| coffee |").endsWith("[ spyMessage | Stranger 1 | coffee | ]\n"));

		stranger.disconnect();
		waitFor(() -> rows(omegler).endsWith("coffee\nStranger Disconnecting...\n"));
	}
}
