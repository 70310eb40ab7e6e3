package org.dorveren.fromegle;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * Chat screen. Network calls queue on one executor, each chat's event loop runs on its own thread,
 * and every list change is posted back to the main thread through handler.
 */
public class Omegler extends ListActivity {

	public final String STATE_CHAT_ID = "OMEGLER_CHAT_ID";
	public final String STATE_SPY_CHAT_ID = "OMEGLER_SPY_CHAT_ID";
	public final String STATE_SPY_NAMES = "OMEGLER_SPY_NAMES";
	public final String STATE_WATCHING = "OMEGLER_WATCHING";

	OmegleAdapter adapter;
	// The chat; while spying, api is stranger 1's connection and api2 stranger 2's.
	volatile OmegleAPI api, api2;
	Thread loop;
	private boolean typing;
	private EditText message;
	/**
	 * Created with the activity, so posted work runs on the main thread, the only thread that
	 * touches the adapter and the views.
	 */
	private final Handler handler = new Handler();
	// Network calls run here, in order, off the main thread.
	private final ExecutorService net = Executors.newSingleThreadExecutor();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main);
		setBackground(getSharedPreferences("FroMeglePreferences", MODE_PRIVATE));
		getListView().setCacheColorHint(Color.TRANSPARENT);

		adapter = new OmegleAdapter(this);

		message = (EditText) findViewById(R.id.message);
		message.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Typing notices go out only when the box turns empty or non-empty; see typing().
				typing(s.length() > 0);
			}
		});

		if (icicle != null) {
			String[] names = icicle.getStringArray(STATE_SPY_NAMES);
			// Spy names are saved only while spying, so their presence brings back the spy adapter
			// and the second chat.
			if (names != null) {
				OmegleSPYAdapter spyAdapter = new OmegleSPYAdapter(this);
				spyAdapter.client1 = names[0];
				spyAdapter.client2 = names[1];
				adapter = spyAdapter;
				api2 = new OmegleAPI();
				api2.setChatId(icicle.getString(STATE_SPY_CHAT_ID));
			}
			// The adapter gets its rows before setListAdapter below.
			adapter.load(icicle);
			controls(icicle.getBoolean(STATE_WATCHING), names != null);
			api = new OmegleAPI();
			api.setChatId(icicle.getString(STATE_CHAT_ID));
			// Only a chat that is still connected gets a loop here. The previous screen's loops
			// compare against that screen's fields, which onDestroy cleared, so those loops end.
			if (api.isConnected()) {
				listen(api, api2 == null ? 0 : OmegleEvent.SPY_1);
			}
			if (api2 != null && api2.isConnected()) {
				listen(api2, OmegleEvent.SPY_2);
			}
		}
		setListAdapter(adapter);
	}

	private void setBackground(SharedPreferences prefs) {
		boolean isDarkTheme = prefs.getBoolean("darktheme", true);

		if (isDarkTheme) {
			getListView().setBackgroundDrawable(getResources().getDrawable(R.drawable.dark_background));
		} else {
			getListView().setBackgroundDrawable(getResources().getDrawable(R.drawable.bright_background));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.omeglermenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.omeglermenu_save_log:
			saveLog();
			return true;
		case R.id.omeglermenu_view_logs:
			startActivity(new Intent(getApplicationContext(), LogViewerActivity.class));
			return true;
		case R.id.omeglermenu_switch_theme:
			SharedPreferences prefs = getSharedPreferences("FroMeglePreferences", MODE_PRIVATE);
			prefs.edit().putBoolean("darktheme", !prefs.getBoolean("darktheme", true)).commit();
			adapter.updateColors(prefs);
			setBackground(prefs);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/** Writes the conversation as one HTML file where LogViewerActivity reads logs. */
	private void saveLog() {
		File dir = new File(Environment.getExternalStorageDirectory().toString() + "/Android/data/org.dorveren.fromegle/files/", "logs");
		// The spy adapter's rows are table rows.
		boolean table = adapter instanceof OmegleSPYAdapter;
		StringBuilder html = new StringBuilder(table ? "<html><body><table>" : "<html><body>");
		for (String row : adapter.createLoggableList()) {
			html.append(row);
		}
		html.append(table ? "</table></body></html>" : "</body></html>");
		try {
			dir.mkdirs();
			// Names go to the second, so a second save within the same second reuses the name and
			// FileOutputStream overwrites the earlier file.
			FileOutputStream out = new FileOutputStream(new File(dir,
					DateFormat.format("yyyy-MM-dd_kk-mm-ss", new GregorianCalendar()) + ".html"));
			out.write(html.toString().getBytes("UTF-8"));
			out.close();
			Toast.makeText(getApplicationContext(), "Log saved", Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), "Could not save the log", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		adapter.save(outState);
		if (api != null) {
			outState.putString(STATE_CHAT_ID, api.getChatId());
		}
		// api2 is non-null only while spying, which is when the adapter is an OmegleSPYAdapter, so
		// the cast holds.
		if (api2 != null) {
			OmegleSPYAdapter spyAdapter = (OmegleSPYAdapter) adapter;
			outState.putString(STATE_SPY_CHAT_ID, api2.getChatId());
			outState.putStringArray(STATE_SPY_NAMES, new String[] { spyAdapter.client1, spyAdapter.client2 });
		}
		// Watching is not kept in a field; a hidden send row is what marks it.
		outState.putBoolean(STATE_WATCHING, findViewById(R.id.sendRow).getVisibility() != View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends this screen's loops; a recreated screen goes on with the chat.
		api = api2 = null;
	}

	public void newChat(View v) {
		final String[] topics = interests();
		// The topics are read now, on the main thread; the lambda runs later on the executor.
		start(chat -> chat.connect(topics), false);
	}

	/** Asks the question typed in the topics box and watches two strangers discuss it. */
	public void ask(View v) {
		final String question = topics();
		start(chat -> chat.connectSpyMode(question), true);
	}

	/** Discusses another user's question with a stranger. */
	public void discuss(View v) {
		start(chat -> chat.connectSpyMode(), false);
	}

	/** Chats with two strangers at once, passing each one's words to the other. */
	public void spy(View v) {
		final String[] topics = interests();
		// Ends the running chat first, so its loops see api and api2 change and stop.
		endChat(v);
		OmegleSPYAdapter spyAdapter = new OmegleSPYAdapter(this);
		spyAdapter.randomizeNames();
		setListAdapter(adapter = spyAdapter);
		controls(false, true);
		// Both fields are set before either connect runs, so from its first pass each loop finds
		// its partner in api or api2.
		final OmegleAPI one = api = new OmegleAPI();
		final OmegleAPI two = api2 = new OmegleAPI();
		connect(one, OmegleEvent.SPY_1, chat -> chat.connect(topics));
		connect(two, OmegleEvent.SPY_2, chat -> chat.connect(topics));
	}

	private String topics() {
		return ((EditText) findViewById(R.id.topics)).getText().toString().trim();
	}

	private String[] interests() {
		// "books, ,music" gives ["books", "music"], and an empty box gives an empty array.
		List<String> interests = new ArrayList<String>();
		for (String interest : topics().split(",")) {
			if (interest.trim().length() > 0) {
				interests.add(interest.trim());
			}
		}
		return interests.toArray(new String[0]);
	}

	/** While watching, sending is not offered; while spying, the user picks whom to send to. */
	private void controls(boolean watching, boolean spying) {
		findViewById(R.id.sendRow).setVisibility(watching ? View.GONE : View.VISIBLE);
		findViewById(R.id.target).setVisibility(spying ? View.VISIBLE : View.GONE);
	}

	private void start(Predicate<OmegleAPI> connect, boolean watching) {
		endChat(null);
		setListAdapter(adapter = new OmegleAdapter(this));
		controls(watching, false);
		// Cleared so that send() and typing() treat the new chat as a plain one.
		api2 = null;
		connect(api = new OmegleAPI(), 0, connect);
	}

	private void connect(final OmegleAPI chat, final int side, final Predicate<OmegleAPI> connect) {
		net.execute(() -> {
			// Runs on the executor in queue order. A failed connect is shown as an unreachable
			// server, which also clears api and api2.
			if (connect.test(chat)) {
				listen(chat, side);
			} else {
				handler.post(() -> show(chat, side, null));
			}
		});
	}

	public void endChat(View v) {
		final OmegleAPI one = api;
		final OmegleAPI two = api2;
		// When neither chat is connected nothing happens, not even a row.
		if (one != null && one.isConnected() || two != null && two.isConnected()) {
			// Cleared before the disconnect, so the loops exit and show() drops any events still
			// in flight.
			api = api2 = null;
			adapter.showTyping(false);
			// The spy adapter shows a strangerDisconnected of neither side as the user's own.
			adapter.addOmegleEvent(new OmegleEvent(two == null ? OmegleAPI.EV_OMEGLER_DISCONNECT
					: OmegleAPI.EV_DISCONNECT, new String[] { "" }, OmegleEvent.SERVER));
			// The disconnects wait behind any sends already queued.
			net.execute(() -> {
				one.disconnect();
				if (two != null) {
					two.disconnect();
				}
			});
		}
	}

	public void send(View v) {
		final String text = message.getText().toString();
		final OmegleAPI one = api;
		final OmegleAPI two = api2;
		int checked = ((RadioGroup) findViewById(R.id.target)).getCheckedRadioButtonId();
		// A plain chat always sends as YOU. While spying, the radio button picks one stranger, and
		// anything else broadcasts.
		final int type = two == null ? OmegleEvent.YOU : checked == R.id.toStranger1 ? OmegleEvent.YOU_TO_SPY_1
				: checked == R.id.toStranger2 ? OmegleEvent.YOU_TO_SPY_2 : OmegleEvent.BROADCAST;
		if (text.length() > 0 && one != null && one.isConnected()) {
			net.execute(() -> {
				// YOU_TO_SPY_1 and BROADCAST go to the first stranger; YOU_TO_SPY_2 and BROADCAST
				// go to the second.
				if (type != OmegleEvent.YOU_TO_SPY_2) {
					one.sendMsg(text);
				}
				if (type == OmegleEvent.YOU_TO_SPY_2 || type == OmegleEvent.BROADCAST) {
					two.sendMsg(text);
				}
			});
			// The row appears at once, before the queued send has run.
			adapter.addOmegleEvent(new OmegleEvent(OmegleAPI.EV_SENDMESSAGE, new String[] { text }, type));
			message.setText("");
		}
	}

	private void typing(final boolean now) {
		final OmegleAPI chat = api;
		// Only in a plain chat, and only when the state changes, so each keystroke does not send a
		// notice.
		if (now != typing && chat != null && chat.isConnected() && api2 == null) {
			typing = now;
			net.execute(() -> {
				if (now) {
					chat.startTyping();
				} else {
					chat.stoppedTyping();
				}
			});
		}
	}

	/**
	 * Asks the chat for its events while it is this screen's chat, and hands them to the UI thread.
	 * While spying, side is SPY_1 or SPY_2, and each stranger's words and typing go on to the other.
	 */
	private void listen(final OmegleAPI chat, final int side) {
		loop = new Thread(() -> {
			int strangersLeft = 0;
			// Rechecked on each pass; clearing api and api2 on the main thread is what stops the
			// loop.
			while ((chat == api || chat == api2) && chat.isConnected()) {
				final List<OmegleEvent> events = chat.getEvents();
				// Read afresh on each pass, as the main thread changes these fields.
				OmegleAPI other = side == OmegleEvent.SPY_1 ? api2 : side == OmegleEvent.SPY_2 ? api : null;
				// A null batch after the other side has disconnected means that side's loop ended
				// the session, so no unreachable row is posted.
				if (events == null && other != null && !other.isConnected()) {
					return; // the other side's loop ended the session
				}
				if (events != null) {
					for (OmegleEvent event : events) {
						if (event.name.equals(OmegleAPI.EV_RECAPTCHA)) {
							chat.requestCaptchaReduction();
						} else if (event.name.equals(OmegleAPI.EV_DISCONNECT)
								|| event.name.equals(OmegleAPI.EV_SPYDISCONNECTED) && ++strangersLeft == 2) {
							chat.disconnect();
							if (other != null) {
								other.disconnect();
							}
						} else if (other != null && event.name.equals(OmegleAPI.EV_RECEIVED_MSG)) {
							// While spying, each stranger's words and typing go on to the other
							// stranger's connection.
							other.sendMsg(event.args[0]);
						} else if (other != null && event.name.equals(OmegleAPI.EV_TYPING)) {
							other.startTyping();
						} else if (other != null && event.name.equals(OmegleAPI.EV_STOPPED_TYPING)) {
							other.stoppedTyping();
						}
					}
				}
				// A null batch is posted too; show() turns it into the unreachable-server row, and
				// then the loop ends.
				handler.post(() -> show(chat, side, events));
				if (events == null) {
					return;
				}
			}
		});
		loop.start();
	}

	private void show(OmegleAPI chat, int side, List<OmegleEvent> events) {
		// Events from a chat this screen no longer holds, whether ended or replaced, are dropped.
		if (chat != api && chat != api2) {
			return;
		}
		if (events == null) {
			api = api2 = null;
			adapter.addOmegleEvent(new OmegleEvent(OmegleAPI.EV_SERVERMESSAGE,
					new String[] { "Could not reach the server." }, OmegleEvent.SERVER));
			return;
		}
		for (OmegleEvent event : events) {
			// While spying, rows take the side as their type, and typing goes to that side's
			// typing row.
			if (side != 0) {
				if (event.name.equals(OmegleAPI.EV_TYPING) || event.name.equals(OmegleAPI.EV_STOPPED_TYPING)) {
					((OmegleSPYAdapter) adapter).showTyping(event.name.equals(OmegleAPI.EV_TYPING), side);
				} else {
					event.type = side;
					adapter.addOmegleEvent(event);
				}
			} else if (event.name.equals(OmegleAPI.EV_TYPING)) {
				adapter.showTyping(true);
			} else if (event.name.equals(OmegleAPI.EV_STOPPED_TYPING)) {
				adapter.showTyping(false);
			} else if (event.name.equals(OmegleAPI.EV_SPYTYPING) || event.name.equals(OmegleAPI.EV_SPYSTOPTYPING)) {
				showTypingStranger(event.args[0], event.name.equals(OmegleAPI.EV_SPYTYPING));
			} else if (event.name.equals(OmegleAPI.EV_SPYMESSAGE) || event.name.equals(OmegleAPI.EV_SPYDISCONNECTED)) {
				// The stranger's name comes first: "Stranger 1" or "Stranger 2".
				showTypingStranger(event.args[0], false);
				// When args has a single entry, as a spyDisconnected may, an empty text takes the
				// place of the second.
				adapter.addOmegleEvent(new OmegleEvent(event.name,
						new String[] { event.args.length > 1 ? event.args[1] : "" },
						event.args[0].equals("Stranger 1") ? OmegleEvent.STRANGER_1 : OmegleEvent.STRANGER_2));
			} else {
				if (event.name.equals(OmegleAPI.EV_RECEIVED_MSG)) {
					event.type = OmegleEvent.STRANGER;
					adapter.showTyping(false);
				} else if (event.name.equals(OmegleAPI.EV_DISCONNECT)) {
					adapter.showTyping(false);
				}
				adapter.addOmegleEvent(event);
			}
		}
	}

	private void showTypingStranger(String stranger, boolean isTyping) {
		// Any name but "Stranger 1" counts as the second stranger.
		if (stranger.equals("Stranger 1")) {
			adapter.showTypingStranger1(isTyping);
		} else {
			adapter.showTypingStranger2(isTyping);
		}
	}
}
