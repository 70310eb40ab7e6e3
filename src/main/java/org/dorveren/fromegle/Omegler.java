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

public class Omegler extends ListActivity {

	public final String STATE_CHAT_ID = "OMEGLER_CHAT_ID";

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
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends this screen's loop; a recreated screen goes on with the chat.
		api = null;
	}

	public void newChat(View v) {
		endChat(v);
		adapter.clear();
		final OmegleAPI chat = api = new OmegleAPI();
		List<String> interests = new ArrayList<String>();
		for (String interest : ((EditText) findViewById(R.id.topics)).getText().toString().split(",")) {
			if (interest.trim().length() > 0) {
				interests.add(interest.trim());
			}
		}
		final String[] topics = interests.toArray(new String[0]);
		net.execute(() -> {
			if (chat.connect(topics)) {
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
			while (chat == api && chat.isConnected()) {
				final List<OmegleEvent> events = chat.getEvents();
				if (events != null) {
					for (OmegleEvent event : events) {
						if (event.name.equals(OmegleAPI.EV_RECAPTCHA)) {
							chat.requestCaptchaReduction();
						} else if (event.name.equals(OmegleAPI.EV_DISCONNECT)) {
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
}
