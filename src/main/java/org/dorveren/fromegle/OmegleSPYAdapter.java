/*
 * Turns incoming chat events for a two-stranger watch session into list rows. addOmegleEvent
 * stamps each event with a clock time, rewrites connection and status events into server rows with
 * readable text, and appends it to the inherited eventsList, merging back-to-back server rows into
 * one. Two shared typing-indicator events sit at the end of the list: showTyping adds or removes
 * them, and addOmegleEvent lifts them off before appending and puts them back afterwards so they
 * stay last. getView picks one of three row layouts per event and builds coloured labels from
 * client1 and client2, and createLoggableList renders the same list as HTML table blocks.
 */
package org.dorveren.fromegle;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class OmegleSPYAdapter extends OmegleAdapter {

	/**
	 * Display names read when labels are built; getView rebuilds labels from the current values,
	 * but connect and disconnect text written by addOmegleEvent keeps the name that was set when
	 * the event arrived.
	 */
	public String client1 = "Stranger 1";
	public String client2 = "Stranger 2";

	/**
	 * One shared instance per side; addOmegleEvent compares by identity (==) and showTyping uses
	 * contains, so these exact objects must be reused rather than new typing events created.
	 */
	private OmegleEvent typingEvent1 = new OmegleEvent("typing", new String[] {
			"" }, OmegleEvent.TYPING_1);
	private OmegleEvent typingEvent2 = new OmegleEvent("typing", new String[] {
			"" }, OmegleEvent.TYPING_2);
	/**
	 * The row types 0 to 2 must stay below TYPE_MAX, because getViewTypeCount returns it and the
	 * list only accepts view types from zero up to that count.
	 */
	private final int TYPE_MAX = 3;
	private final int TYPE_STRANGER = 0;
	private final int TYPE_YOU = 1;
	private final int TYPE_SERVER = 2;

	public OmegleSPYAdapter(Activity _activity) {
		super(_activity);
	}

	@Override
	public void addOmegleEvent(OmegleEvent omegleInput) {
		// suggestSpyee events are dropped entirely: no time, no row and no refresh.
		if (!omegleInput.name.equals("suggestSpyee")) {
			omegleInput.time = (String) DateFormat.format(
					"hh:mm AA", new GregorianCalendar());
			// For connected, SPY_1 picks client1 and any other type client2; the event is then
			// retyped as SERVER so it can merge with the server rows around it.
			if (omegleInput.name.equals("connected")) {
				if (omegleInput.type == OmegleEvent.SPY_1) {
					omegleInput.args[0] = client1 + " Connected!";
				} else {
					omegleInput.args[0] = client2 + " Connected!";
				}
				omegleInput.type = OmegleEvent.SERVER;
			} else if (omegleInput.name.equals("connecting")) {
				omegleInput.type = OmegleEvent.SERVER;
				omegleInput.args[0] = "Connecting...";
			} else if (omegleInput.name.equals("strangerDisconnected")) {
				if (omegleInput.type == OmegleEvent.SPY_1) {
					omegleInput.args[0] = client1 + " Disconnected!";
				} else if (omegleInput.type == OmegleEvent.SPY_2) {
					omegleInput.args[0] = client2 + " Disconnected!";
				} else {
					omegleInput.args[0] = "Disconnecting...";
				}
			} else if (omegleInput.name.equals("waiting")) {
				omegleInput.type = OmegleEvent.SERVER;
				omegleInput.args[0] = "Waiting...";
			} else if (omegleInput.name.equals("serverMessage")) {
				omegleInput.type = OmegleEvent.SERVER;
			} else if (omegleInput.name.equals("count")) {
				omegleInput.args[0] = "There are " + omegleInput.args[0]
						+ " users on Omegle!";
				omegleInput.type = OmegleEvent.SERVER;
			}
			// Typing events and the first event in an empty list skip the merge logic and go
			// straight to the end of the list.
			if (eventsList.size() > 0 && omegleInput.type != OmegleEvent.TYPING_1
					&& omegleInput.type != OmegleEvent.TYPING_2) {
				OmegleEvent ev = eventsList.get(eventsList.size() - 1);
				boolean wasTyping = false;
				boolean wasTyping2 = false;
				// Typing indicators are taken off the end of the list and put back afterwards.
				if (ev == typingEvent1 || ev == typingEvent2) {
					// Either indicator may be last; it is removed through showTyping(false), which
					// records which side must be restored later.
					if (ev == typingEvent1) {
						wasTyping = true;
						showTyping(false, OmegleEvent.SPY_1);
					} else {
						wasTyping2 = true;
						showTyping(false, OmegleEvent.SPY_2);
					}
					// The last element is read again because the removal moved the end; the second
					// check catches the case where both indicators were at the end.
					if (!eventsList.isEmpty())
						ev = eventsList.get(eventsList.size() - 1);
					if (ev == typingEvent1 || ev == typingEvent2) {
						if (ev == typingEvent1) {
							wasTyping = true;
							showTyping(false, OmegleEvent.SPY_1);
						} else {
							wasTyping2 = true;
							showTyping(false, OmegleEvent.SPY_2);
						}
					}
					if (!eventsList.isEmpty())
						ev = eventsList.get(eventsList.size() - 1);
				}
				// Example: a waiting row followed by a count event are both SERVER, so "There are
				// N users" is appended to "Waiting..." after a <br/> and no new row is added. Two
				// chat messages of the same type still become separate rows.
				if (ev.type == omegleInput.type) {
					if (omegleInput.args[0].equals("")) {
						// An event with no text is dropped; the typing indicators still go back.
					} else if (ev.type == OmegleEvent.SERVER) {
						// Consecutive server messages are merged into one row.
						ev.args[0] += "<br/>" + omegleInput.args[0];
					} else {
						eventsList.add(omegleInput);
					}
				} else {
					eventsList.add(omegleInput);
				}
				// Re-adding through showTyping calls addOmegleEvent again, but the typing type
				// takes the direct append branch, so each indicator lands after the new event.
				if (wasTyping)
					showTyping(true, OmegleEvent.SPY_1);
				if (wasTyping2)
					showTyping(true, OmegleEvent.SPY_2);
			} else {
				eventsList.add(omegleInput);
			}
			this.notifyDataSetChanged();
		}
	}

	private final String[] names = { "Alex", "Sam", "Robin", "Jamie", "Casey", "Morgan",
			"Taylor", "Jordan" };

	/**
	 * Picks two different names. Example with 8 names: first is 6 and the offset is 1 to 7, so
	 * with an offset of 7 the index is (6 + 7) % 8 = 5; the offset never reaches 8, so the second
	 * index never equals the first.
	 */
	public void randomizeNames() {
		Random random = new Random();
		int first = random.nextInt(names.length);
		client1 = names[first];
		client2 = names[(first + 1 + random.nextInt(names.length - 1)) % names.length];
	}

	private CharSequence youClient1Tag() {
		return Html
				.fromHtml("<font color=\"blue\"><b>" + client1 + " (YOU)</b></font>");
	}

	private CharSequence youClient2Tag() {
		return Html
				.fromHtml("<font color=\"red\"><b>" + client2 + " (YOU)</b></font>");
	}

	/**
	 * Broadcast messages reuse the inherited server-message styling rather than a coloured name.
	 */
	private CharSequence youBroadcastTag() {
		return serverMessage("BROADCAST");
	}

	private CharSequence client1Tag() {
		return Html
				.fromHtml("<font color=\"blue\"><b>" + client1 + "</b></font>");
	}

	private CharSequence client2Tag() {
		return Html
				.fromHtml("<font color=\"red\"><b>" + client2 + "</b></font>");
	}

	/**
	 * Any side other than SPY_1 maps to the second indicator.
	 */
	public void showTyping(boolean isTyping, int side) {
		if (side == OmegleEvent.SPY_1) {
			showTyping(isTyping, typingEvent1);
		} else {
			showTyping(isTyping, typingEvent2);
		}
	}

	/**
	 * The contains check keeps an indicator from being added twice; removal goes through the
	 * inherited removeOmegleEvent.
	 */
	private void showTyping(boolean isTyping, OmegleEvent typingEvent) {
		if (isTyping) {
			if (!eventsList.contains(typingEvent)) {
				addOmegleEvent(typingEvent);
			}
		} else {
			removeOmegleEvent(typingEvent);
		}
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX;
	}

	@Override
	public int getItemViewType(int position) {
		// gotMessage from SPY_1 uses the you layout and from any other side the stranger layout;
		// msg of type YOU_TO_SPY_1 uses the stranger layout and any other msg the you layout;
		// every other name uses the server layout.
		OmegleEvent o = eventsList.get(position);
		if (o.name.equals("gotMessage")) {
			return (o.type == OmegleEvent.SPY_1 ? TYPE_YOU : TYPE_STRANGER);
		} else if (o.name.equals("msg")) {
			return (o.type == OmegleEvent.YOU_TO_SPY_1 ? TYPE_STRANGER : TYPE_YOU);
		} else {
			return TYPE_SERVER;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		CharSequence tag = "";
		CharSequence time = "";
		CharSequence message = "";
		int type = getItemViewType(position);

		OmegleAdapter.ViewHolder holder;

		// A layout is inflated only for a fresh row. A recycled view already holds a ViewHolder in
		// its tag, and the list only recycles views of the same view type.
		if (convertView == null) {
			holder = new OmegleAdapter.ViewHolder();
			switch (type) {
			case TYPE_STRANGER:
				v = inflater.inflate(R.layout.dark_row_stranger, null);
				break;
			case TYPE_YOU:
				v = inflater.inflate(R.layout.dark_row_you, null);
				break;
			case TYPE_SERVER:
				v = inflater.inflate(R.layout.dark_row_server, null);
				break;
			}
			holder.time = (TextView) v.findViewById(R.id.rowTime);
			holder.message = (TextView) v.findViewById(R.id.rowText);
			v.setTag(holder);
		} else {
			holder = (OmegleAdapter.ViewHolder) v.getTag();
		}

		OmegleEvent omegleEvent = eventsList.get(position);

		// The time is hidden when the previous row has both the same minute stamp and the same
		// type, so a burst of messages shows a single time.
		if (position > 0) {
			OmegleEvent previousEvent = eventsList.get(position - 1);
			if (previousEvent.time.equals(omegleEvent.time)
					&& previousEvent.type == omegleEvent.type) {
				holder.time.setVisibility(View.GONE);
			} else {
				holder.time.setVisibility(View.VISIBLE);
				holder.time.setText(omegleEvent.time);
			}
		} else {
			holder.time.setVisibility(View.VISIBLE);
			holder.time.setText(omegleEvent.time);
		}

		if (omegleEvent.name.equals("connected")
				|| omegleEvent.name.equals("connecting")
				|| omegleEvent.name.equals("waiting")
				|| omegleEvent.name.equals("serverMessage")) {
			message = serverMessage(omegleEvent.args[0]);
		} else if (omegleEvent.name.equals("strangerDisconnected")) {
			if (omegleEvent.type == OmegleEvent.SPY_1) {
				message = Html
						.fromHtml("<font color=\"#4fabff\"><b>"
								+ client1
								+ "</b></font><font color=\"green\"><b> Disconnected!</b></font>");
			} else if (omegleEvent.type == OmegleEvent.SPY_2) {
				message = Html
						.fromHtml("<font color=\"#ff5f5f\"><b>"
								+ client2
								+ "</b></font><font color=\"green\"><b> Disconnected!</b></font>");
			} else {
				message = serverMessage(omegleEvent.args[0]);
			}
		} else if (omegleEvent.name.equals("gotMessage")) {
			// For chat rows the time moves into the header next to the name tag.
			time = omegleEvent.time;
			message = omegleEvent.args[0];
			if(omegleEvent.type == OmegleEvent.SPY_1) {
				tag = this.client1Tag();
			} else {
				tag = this.client2Tag();
			}
		} else if (omegleEvent.name.equals("msg")) {
			time = omegleEvent.time;
			message = omegleEvent.args[0];

			// YOU_TO_SPY_1 is labelled with client2 marked (YOU) and YOU_TO_SPY_2 with client1.
			// Any other msg type except BROADCAST leaves the tag empty, so the header is hidden.
			if (omegleEvent.type == OmegleEvent.YOU_TO_SPY_1) { 
				tag = this.youClient2Tag();
			} else if (omegleEvent.type == OmegleEvent.YOU_TO_SPY_2) { 
				tag = this.youClient1Tag();
			} else if (omegleEvent.type == OmegleEvent.BROADCAST) {
				tag = this.youBroadcastTag();
			}

		} else if (omegleEvent.name.equals("typing")) {
			if (omegleEvent.type == OmegleEvent.TYPING_1) {
				message = Html
						.fromHtml("<font color=\"#4fabff\"><b>"
								+ client1
								+ "</b></font><font color=\"green\"><b> is Typing...</b></font>");
			} else {
				message = Html
						.fromHtml("<font color=\"#ff5f5f\"><b>"
								+ client2
								+ "</b></font><font color=\"green\"><b> is Typing...</b></font>");
			}
		} else if(omegleEvent.name.equals("count")) {
			message = serverMessage(omegleEvent.args[0]);
		} else {
			// Unrecognised event names fall back to the event's toString text.
			message = serverMessage(omegleEvent.toString());
		}

		// Server rows have no tag, so their time view is hidden here even when the earlier check
		// made it visible.
		if (tag.equals("") || time.equals("")) {
			holder.time.setVisibility(View.GONE);
		}
		holder.time.setText(TextUtils.concat(tag, " ", time));
		holder.message.setText(message);
		return v;
	}

	@Override
	public List<String> createLoggableList() {
		List<String> log = new LinkedList<String>();
		for (int i = 0; i < eventsList.size(); i++) {
			log.add(convertToHTMLForLogging(eventsList.get(i)));
		}
		return log;
	}

	/**
	 * The label is chosen by type alone, so a disconnect typed SPY_1 or SPY_2 is logged like a
	 * message from that stranger. Server text is inserted without escaping, so the <br/> joins
	 * made by merging stay line breaks.
	 */
	private String convertToHTMLForLogging(OmegleEvent e) {
		String log;
		if (e.type == OmegleEvent.YOU_TO_SPY_1) {
			log = OmegleEvent
					.createHTMLTableBlock(
							"<font color=\"red\"><b>" + client2
									+ " (YOU)</b></font>", e.time,
							messageToHTML(e.args[0]));
		} else if (e.type == OmegleEvent.YOU_TO_SPY_2) {
			log = OmegleEvent
					.createHTMLTableBlock(
							"<font color=\"red\"><b>" + client1
									+ " (YOU)</b></font>", e.time,
							messageToHTML(e.args[0]));
		} else if (e.type == OmegleEvent.BROADCAST) {
			log = OmegleEvent.createHTMLTableBlock(
					"<font color=\"green\"><b>BROADCAST</b></font>", e.time,
					messageToHTML(e.args[0]));
		} else if (e.type == OmegleEvent.SPY_1) {
			log = OmegleEvent.createHTMLTableBlock(
					"<font color=\"blue\"><b>" + client1 + "</b></font>",
					e.time, messageToHTML(e.args[0]));
		} else if (e.type == OmegleEvent.SPY_2) {
			log = OmegleEvent.createHTMLTableBlock(
					"<font color=\"red\"><b>" + client2 + "</b></font>",
					e.time, messageToHTML(e.args[0]));
		} else {
			log = OmegleEvent.createHTMLTableBlock("<font color=\"green\"><b>"
					+ e.args[0].replaceAll("\n", "<br/>") + "</b></font>",
					e.time, "");
		}
		return log;
	}

	/**
	 * Escaping comes before the newline replacement; done the other way round, the inserted <br/>
	 * tags would be encoded as text.
	 */
	private String messageToHTML(String text) {
		return TextUtils.htmlEncode(text).replaceAll("\n", "<br/>");
	}

}
