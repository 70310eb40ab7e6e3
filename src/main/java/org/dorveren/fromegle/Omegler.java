package org.dorveren.fromegle;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class Omegler extends ListActivity {

	public final String STATE_CHAT_ID = "OMEGLER_CHAT_ID";
	public final String STATE_WATCHING = "OMEGLER_WATCHING";

	OmegleAdapter adapter;
	volatile OmegleAPI api;
	Thread loop;
	private boolean typing;
	private EditText message;
	private final Handler handler = new Handler();
	// Network calls run here, in order, off the main thread.
	private final ExecutorService net = Executors.newSingleThreadExecutor();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main);

		SharedPreferences prefs = getSharedPreferences("FroMeglePreferences", 0);
		boolean isDarkTheme = prefs.getBoolean("darktheme", true);

		if (isDarkTheme) {
			getListView().setBackgroundDrawable(getResources().getDrawable(R.drawable.dark_background));
		} else {
			getListView().setBackgroundDrawable(getResources().getDrawable(R.drawable.bright_background));
		}

		getListView().setCacheColorHint(0);

		adapter = new OmegleAdapter(this);
		setListAdapter(adapter);

		message = (EditText) findViewById(R.id.message);
		message.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				typing(s.length() > 0);
			}
		});

		if (icicle != null) {
			adapter.load(icicle);
			watching(icicle.getBoolean(STATE_WATCHING));
			api = new OmegleAPI();
			api.setChatId(icicle.getString(STATE_CHAT_ID));
			if (api.isConnected()) {
				listen(api);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		adapter.save(outState);
		if (api != null) {
			outState.putString(STATE_CHAT_ID, api.getChatId());
		}
		outState.putBoolean(STATE_WATCHING, findViewById(R.id.sendRow).getVisibility() != View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends this screen's loop; a recreated screen goes on with the chat.
		api = null;
	}

	public void newChat(View v) {
		List<String> interests = new ArrayList<String>();
		for (String interest : topics().split(",")) {
			if (interest.trim().length() > 0) {
				interests.add(interest.trim());
			}
		}
		final String[] topics = interests.toArray(new String[0]);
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

	private String topics() {
		return ((EditText) findViewById(R.id.topics)).getText().toString().trim();
	}

	/** While watching, sending is not offered. */
	private void watching(boolean watching) {
		findViewById(R.id.sendRow).setVisibility(watching ? View.GONE : View.VISIBLE);
	}

	private void start(final Predicate<OmegleAPI> connect, boolean watching) {
		endChat(null);
		adapter.clear();
		watching(watching);
		final OmegleAPI chat = api = new OmegleAPI();
		net.execute(() -> {
			if (connect.test(chat)) {
				listen(chat);
			} else {
				handler.post(() -> show(chat, null));
			}
		});
	}

	public void endChat(View v) {
		final OmegleAPI chat = api;
		if (chat != null && chat.isConnected()) {
			api = null;
			adapter.showTyping(false);
			adapter.addOmegleEvent(new OmegleEvent(OmegleAPI.EV_OMEGLER_DISCONNECT, new String[] { "" }, OmegleEvent.SERVER));
			net.execute(chat::disconnect);
		}
	}

	public void send(View v) {
		final String text = message.getText().toString();
		final OmegleAPI chat = api;
		if (text.length() > 0 && chat != null && chat.isConnected()) {
			net.execute(() -> chat.sendMsg(text));
			adapter.addOmegleEvent(new OmegleEvent(OmegleAPI.EV_SENDMESSAGE, new String[] { text }, OmegleEvent.YOU));
			message.setText("");
		}
	}

	private void typing(final boolean now) {
		final OmegleAPI chat = api;
		if (now != typing && chat != null && chat.isConnected()) {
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

	/** Asks the chat for its events while it is this screen's chat, and hands them to the UI thread. */
	private void listen(final OmegleAPI chat) {
		loop = new Thread(() -> {
			int strangersLeft = 0;
			while (chat == api && chat.isConnected()) {
				final List<OmegleEvent> events = chat.getEvents();
				if (events != null) {
					for (OmegleEvent event : events) {
						if (event.name.equals(OmegleAPI.EV_RECAPTCHA)) {
							chat.requestCaptchaReduction();
						} else if (event.name.equals(OmegleAPI.EV_DISCONNECT)
								|| event.name.equals(OmegleAPI.EV_SPYDISCONNECTED) && ++strangersLeft == 2) {
							chat.disconnect();
						}
					}
				}
				handler.post(() -> show(chat, events));
				if (events == null) {
					return;
				}
			}
		});
		loop.start();
	}

	private void show(OmegleAPI chat, List<OmegleEvent> events) {
		if (chat != api) {
			return;
		}
		if (events == null) {
			api = null;
			adapter.addOmegleEvent(new OmegleEvent(OmegleAPI.EV_SERVERMESSAGE,
					new String[] { "Could not reach the server." }, OmegleEvent.SERVER));
			return;
		}
		for (OmegleEvent event : events) {
			if (event.name.equals(OmegleAPI.EV_TYPING)) {
				adapter.showTyping(true);
			} else if (event.name.equals(OmegleAPI.EV_STOPPED_TYPING)) {
				adapter.showTyping(false);
			} else if (event.name.equals(OmegleAPI.EV_SPYTYPING) || event.name.equals(OmegleAPI.EV_SPYSTOPTYPING)) {
				showTypingStranger(event.args[0], event.name.equals(OmegleAPI.EV_SPYTYPING));
			} else if (event.name.equals(OmegleAPI.EV_SPYMESSAGE) || event.name.equals(OmegleAPI.EV_SPYDISCONNECTED)) {
				// The stranger's name comes first: "Stranger 1" or "Stranger 2".
				showTypingStranger(event.args[0], false);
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
		if (stranger.equals("Stranger 1")) {
			adapter.showTypingStranger1(isTyping);
		} else {
			adapter.showTypingStranger2(isTyping);
		}
	}
}
