package org.dorveren.fromegle;

import static org.dorveren.fromegle.AppTest.launch;
import static org.dorveren.fromegle.AppTest.rows;
import static org.dorveren.fromegle.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;

public class SpyModesTest extends StandInTest {

	@Test
	public void askAQuestionAndWatchTwoStrangers() throws Exception {
		Omegler omegler = (Omegler) launch();
		type(omegler, R.id.topics, "Cats or dogs?");
		omegler.findViewById(R.id.ask).performClick();
		// Asking only watches, so the send row is hidden.
		assertEquals(View.GONE, omegler.findViewById(R.id.sendRow).getVisibility());
		OmegleAPI one = new OmegleAPI();
		OmegleAPI two = new OmegleAPI();
		// Two spy-mode clients without a question join as the two strangers.
		one.connectSpyMode();
		two.connectSpyMode();
		waitFor(() -> rows(omegler).equals("Waiting...\nQuestion to Discuss: Cats or dogs?\nConnected!\n"));

		one.sendMsg("cats");
		waitFor(() -> rows(omegler).endsWith("Connected!\ncats\n"));
		// Index 3 follows the Waiting, Question and Connected rows.
		assertEquals(OmegleEvent.STRANGER_1, ((OmegleEvent) omegler.adapter.getItem(3)).type);
		two.startTyping();
		waitFor(() -> rows(omegler).endsWith("cats\nStranger 2 is Typing...\n"));
		two.sendMsg("dogs");
		waitFor(() -> rows(omegler).endsWith("cats\ndogs\n"));
		assertEquals(OmegleEvent.STRANGER_2, ((OmegleEvent) omegler.adapter.getItem(4)).type);

		one.disconnect();
		two.disconnect();
		// Each stranger's leaving is shown, and the loop ends only after the second one.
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
		// This client asks the question, and the app joins as one of the two strangers.
		spy.connectSpyMode("Tea or coffee?");
		waitFor(() -> rows(omegler).equals("Waiting...\nQuestion to Discuss: Tea or coffee?\nConnected!\n"));
		// Discussing offers the send row.
		assertEquals(View.VISIBLE, omegler.findViewById(R.id.sendRow).getVisibility());

		stranger.sendMsg("tea");
		waitFor(() -> rows(omegler).endsWith("Connected!\ntea\n"));
		type(omegler, R.id.message, "coffee");
		omegler.findViewById(R.id.send).performClick();
		assertTrue(eventsUntil(stranger, "gotMessage").contains("[ gotMessage | coffee | ]"));
		// The asker sees your words as those of Stranger 1.
		assertTrue(eventsUntil(spy, "| coffee |").endsWith("[ spyMessage | Stranger 1 | coffee | ]\n"));

		stranger.disconnect();
		waitFor(() -> rows(omegler).endsWith("coffee\nStranger Disconnecting...\n"));
	}

	@Test
	public void spyOnTwoStrangersRelaysTheirChat() throws Exception {
		Omegler omegler = (Omegler) launch();
		OmegleAPI one = new OmegleAPI();
		// One waits first, so the app's first connection pairs with it.
		one.connect(null);
		omegler.findViewById(R.id.spy).performClick();
		OmegleSPYAdapter adapter = (OmegleSPYAdapter) omegler.adapter;
		// The random names differ from each other and from the plain "Stranger 1".
		assertNotEquals(adapter.client1, adapter.client2);
		assertNotEquals("Stranger 1", adapter.client1);
		assertEquals(View.VISIBLE, omegler.findViewById(R.id.target).getVisibility());
		waitFor(() -> rows(omegler).contains("Waiting..."));
		OmegleAPI two = new OmegleAPI();
		two.connect(null);
		waitFor(() -> rows(omegler).contains(adapter.client1 + " Connected!")
				&& rows(omegler).contains(adapter.client2 + " Connected!"));

		one.sendMsg("from one");
		// One's words reach two only through the app's relay.
		assertTrue(eventsUntil(two, "gotMessage").endsWith("[ gotMessage | from one | ]\n"));
		waitFor(() -> rows(omegler).endsWith("from one\n"));
		two.sendMsg("from two");
		assertTrue(eventsUntil(one, "gotMessage").endsWith("[ gotMessage | from two | ]\n"));
		waitFor(() -> rows(omegler).endsWith("from one\nfrom two\n"));
		// Each relayed row is typed by the side it came from.
		assertEquals(OmegleEvent.SPY_1, ((OmegleEvent) adapter.getItem(adapter.getCount() - 2)).type);
		assertEquals(OmegleEvent.SPY_2, ((OmegleEvent) adapter.getItem(adapter.getCount() - 1)).type);

		((RadioGroup) omegler.findViewById(R.id.target)).check(R.id.toStranger1);
		type(omegler, R.id.message, "only one");
		omegler.findViewById(R.id.send).performClick();
		((RadioGroup) omegler.findViewById(R.id.target)).check(R.id.toBoth);
		type(omegler, R.id.message, "all");
		omegler.findViewById(R.id.send).performClick();
		// "only one" goes to one alone, while "all" reaches both.
		assertTrue(eventsUntil(one, "| all |").endsWith("[ gotMessage | only one | ]\n[ gotMessage | all | ]\n"));
		assertTrue(eventsUntil(two, "gotMessage").endsWith("[ gotMessage | all | ]\n"));
		assertEquals(OmegleEvent.YOU_TO_SPY_1, ((OmegleEvent) adapter.getItem(adapter.getCount() - 2)).type);
		assertEquals(OmegleEvent.BROADCAST, ((OmegleEvent) adapter.getItem(adapter.getCount() - 1)).type);

		one.disconnect();
		// One leaving ends both connections, and two is told its stranger disconnected.
		waitFor(() -> rows(omegler).endsWith("all\n" + adapter.client1 + " Disconnected!\n"));
		assertTrue(eventsUntil(two, "strangerDisconnected").endsWith("[ strangerDisconnected |  | ]\n"));
		waitFor(() -> !omegler.api.isConnected() && !omegler.api2.isConnected());

		// A new chat after spying returns to the plain adapter, where sending is YOU again.
		omegler.findViewById(R.id.newChat).performClick();
		waitFor(() -> rows(omegler).equals("Waiting...\n"));
		type(omegler, R.id.message, "plain again");
		omegler.findViewById(R.id.send).performClick();
		// Item 0 is the Waiting row.
		assertEquals(OmegleEvent.YOU, ((OmegleEvent) omegler.adapter.getItem(1)).type);
	}

	@Test
	public void spyAdapterKeepsTypingRowsLastMergesServerRowsAndLogsEachSide() throws Exception {
		Omegler omegler = (Omegler) launch();
		OmegleSPYAdapter adapter = new OmegleSPYAdapter(omegler);
		adapter.client1 = "Ann";
		adapter.client2 = "Bob";
		omegler.setListAdapter(adapter);
		// Typing is shown before any other row exists.
		adapter.showTyping(true, OmegleEvent.SPY_1);
		adapter.addOmegleEvent(new OmegleEvent("connected", new String[] { "" }, OmegleEvent.SPY_1));
		adapter.addOmegleEvent(new OmegleEvent("connected", new String[] { "" }, OmegleEvent.SPY_2));
		adapter.showTyping(true, OmegleEvent.SPY_2);
		adapter.addOmegleEvent(new OmegleEvent("gotMessage", new String[] { "hi <b>" }, OmegleEvent.SPY_2));
		// Typing rows stay last, in side order, and the two Connected rows merge into one.
		assertEquals("Ann Connected!\nBob Connected!\nhi <b>\nAnn is Typing...\nBob is Typing...\n", rows(omegler));
		// Row 1 is Bob's "hi <b>", whose sender label starts with his name.
		TextView sender = (TextView) adapter.getView(1, null, omegler.getListView()).findViewById(R.id.rowTime);
		assertEquals(View.VISIBLE, sender.getVisibility());
		assertTrue(sender.getText().toString().startsWith("Bob "));

		adapter.showTyping(false, OmegleEvent.SPY_1);
		adapter.showTyping(false, OmegleEvent.SPY_2);
		for (int type : new int[] { OmegleEvent.SPY_1, OmegleEvent.YOU_TO_SPY_1, OmegleEvent.YOU_TO_SPY_2,
				OmegleEvent.BROADCAST }) {
			adapter.addOmegleEvent(new OmegleEvent(type == OmegleEvent.SPY_1 ? "gotMessage" : "msg",
					new String[] { "m" + type }, type));
		}
		String log = String.join("\n", adapter.createLoggableList());
		assertTrue(log.startsWith("<tr><td><font color=\"green\"><b>Ann Connected!<br/>Bob Connected!</b></font>"));
		// Each string must come after the previous one, since the search moves past every match,
		// so the order of the log is checked too.
		for (String row : new String[] { "Bob</b></font></td>", "hi &lt;b&gt;", "Ann</b></font></td>", "m3",
				"Bob (YOU)</b></font></td>", "m7", "Ann (YOU)</b></font></td>", "m8", "BROADCAST</b></font></td>", "m9" }) {
			assertTrue(row, log.indexOf(row) > 0);
			log = log.substring(log.indexOf(row));
		}
	}
}
