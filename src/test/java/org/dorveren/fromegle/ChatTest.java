package org.dorveren.fromegle;

import static org.dorveren.fromegle.AppTest.launch;
import static org.dorveren.fromegle.AppTest.rows;
import static org.dorveren.fromegle.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.ChatServer;

public class ChatTest extends StandInTest {

	@Test
	public void chatWithAStranger() throws Exception {
		Omegler omegler = (Omegler) launch();
		OmegleAPI stranger = new OmegleAPI();
		// The stranger waits first with "music", so the app's chat on "books, music" pairs with it
		// and shares that one like.
		assertTrue(stranger.connect(new String[] { "music" }));
		type(omegler, R.id.topics, "books, music");
		omegler.findViewById(R.id.newChat).performClick();
		waitFor(() -> rows(omegler).contains("Connected!\nYou and the stranger both like music"));
		assertTrue(eventsUntil(stranger, "connected").startsWith("[ waiting |  | ]\n[ connected |"));

		type(omegler, R.id.message, "hi there");
		omegler.findViewById(R.id.send).performClick();
		// The box is cleared at once, before the queued send has reached the server.
		assertEquals("", ((EditText) omegler.findViewById(R.id.message)).getText().toString());
		assertTrue(eventsUntil(stranger, "gotMessage").contains("[ gotMessage | hi there | ]"));

		stranger.startTyping();
		waitFor(() -> rows(omegler).endsWith("hi there\nStranger is Typing...\n"));
		stranger.sendMsg("hello you");
		waitFor(() -> rows(omegler).endsWith("hi there\nhello you\n"));

		stranger.disconnect();
		waitFor(() -> rows(omegler).endsWith("hello you\nStranger Disconnecting...\n"));
		// Joining the loop makes sure the chat has really ended before isConnected is checked.
		omegler.loop.join();
		assertFalse(omegler.api.isConnected());
	}

	@Test
	public void unreachableServerIsShownAndANewChatCanStart() throws Exception {
		// Stopped before launch, so the first connect fails.
		server.stop();
		Omegler omegler = (Omegler) launch();
		omegler.findViewById(R.id.newChat).performClick();
		waitFor(() -> rows(omegler).equals("Could not reach the server.\n"));

		// Port 0 gives a fresh server, and the new root reaches every OmegleAPI made after it.
		server = new ChatServer(0, false);
		OmegleAPI.OMEGLE_ROOT = server.root();
		omegler.findViewById(R.id.newChat).performClick();
		waitFor(() -> rows(omegler).equals("Waiting...\n"));
		omegler.findViewById(R.id.endChat).performClick();
		// endChat adds its row on the main thread, so no wait is needed here.
		assertEquals("Waiting...\nDisconnecting...\n", rows(omegler));
	}

	@Test
	public void captchaIsShownAndReducedThroughFeedback() throws Exception {
		server.stop();
		// With true, this server's chats ask for a captcha.
		server = new ChatServer(0, true);
		OmegleAPI.OMEGLE_ROOT = server.root();
		Omegler omegler = (Omegler) launch();
		omegler.findViewById(R.id.newChat).performClick();
		waitFor(() -> rows(omegler).contains("recaptchaRequired"));
		// The app answers the captcha with exactly one feedback request and stays connected.
		waitFor(() -> server.feedback.size() == 1);
		assertTrue(omegler.api.isConnected());
	}

	@Test
	public void chatSurvivesRecreation() throws Exception {
		ActivityController<Omegler> screen = Robolectric.buildActivity(Omegler.class).setup();
		Omegler first = screen.get();
		OmegleAPI stranger = new OmegleAPI();
		stranger.connect(null);
		first.findViewById(R.id.newChat).performClick();
		waitFor(() -> rows(first).contains("Connected!"));
		type(first, R.id.message, "before");
		first.findViewById(R.id.send).performClick();

		// The second screen rebuilds the chat from the saved chat id and shows the same rows.
		screen.recreate();
		Omegler second = screen.get();
		assertEquals(rows(first), rows(second));
		// The first screen's loop ends once its onDestroy clears the fields, so "after" can reach
		// only the second screen.
		first.loop.join();
		stranger.sendMsg("after");
		waitFor(() -> rows(second).endsWith("before\nafter\n"));
	}

	@Test
	public void adapterMergesServerRowsAndKeepsTypingRowsApart() throws Exception {
		Omegler omegler = (Omegler) launch();
		OmegleAdapter adapter = omegler.adapter;
		adapter.addOmegleEvent(new OmegleEvent("waiting", new String[] { "" }, -1));
		adapter.addOmegleEvent(new OmegleEvent("connected", new String[] { "" }, -1));
		adapter.addOmegleEvent(new OmegleEvent("gotMessage", new String[] { "hi" }, OmegleEvent.STRANGER));
		adapter.showTyping(true);
		// Showing typing a second time adds no second row.
		adapter.showTyping(true);
		assertEquals("Waiting...\nConnected!\nhi\nStranger is Typing...\n", rows(omegler));
		adapter.addOmegleEvent(new OmegleEvent("commonLikes", new String[] { "music" }, -1));
		adapter.addOmegleEvent(new OmegleEvent("meDisconnected", new String[] { "" }, -1));
		assertEquals("Waiting...\nConnected!\nhi\nStranger is Typing...\n"
				+ "You and the stranger both like music\nDisconnecting...\n", rows(omegler));
		adapter.showTyping(false);
		// The rows are [Waiting... Connected!], [hi], [commonLikes Disconnecting...], with typing
		// gone: 3 in all, because adjacent server rows merge into one.
		assertEquals(3, adapter.getCount());

		adapter.clear();
		adapter.showTyping(true);
		adapter.addOmegleEvent(new OmegleEvent("connected", new String[] { "" }, -1));
		// A server row that comes after the typing row is not merged into it.
		assertEquals("Stranger is Typing...\nConnected!\n", rows(omegler));
	}

	@Test
	public void apiReadsEventsAndSkipsStatusInfo() throws Exception {
		HttpServer fixed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		fixed.createContext("/", exchange -> {
			// The statusInfo entry is skipped, and the escaped quotes come back as plain ones.
			byte[] body = "[[\"statusInfo\",{\"count\":3}],[\"waiting\"],[\"gotMessage\",\"a \\\"b\\\"\"]]".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		fixed.start();
		OmegleAPI.OMEGLE_ROOT = "http://127.0.0.1:" + fixed.getAddress().getPort() + "/";
		OmegleAPI api = new OmegleAPI();
		api.setChatId("x");
		List<OmegleEvent> events = api.getEvents();
		fixed.stop(0);
		assertEquals("[[ waiting |  | ], [ gotMessage | a \"b\" | ]]", events.toString());

		api.setChatId("gone");
		OmegleAPI.OMEGLE_ROOT = server.root();
		assertNull(new OmegleAPI().getEvents());
	}
}
