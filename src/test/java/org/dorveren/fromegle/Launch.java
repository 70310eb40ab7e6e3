package org.dorveren.fromegle;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ChatServer;
import standin.UploadServer;

/**
 * Starts the chat and upload stand-ins and the app as Android does, starts a chat with a second
 * client as the stranger, prints what the screen shows, and saves the conversation from the menu:
 * mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		// Port 0 picks a free port; every OmegleAPI made after this uses the root.
		ChatServer chatServer = new ChatServer(0, false);
		OmegleAPI.OMEGLE_ROOT = chatServer.root();
		UploadServer uploadServer = new UploadServer(0);
		ShareHelper.UPLOAD_URL = uploadServer.root() + "ulog.php";
		Omegler omegler = (Omegler) AppTest.launch();
		OmegleAPI stranger = new OmegleAPI();
		// The stranger waits first, so the app's new chat pairs with it.
		stranger.connect(new String[] { "music" });
		((EditText) omegler.findViewById(R.id.topics)).setText("music, books");
		omegler.findViewById(R.id.newChat).performClick();
		AppTest.waitFor(() -> AppTest.rows(omegler).contains("both like"));
		stranger.sendMsg("hi, I like music too");
		AppTest.waitFor(() -> AppTest.rows(omegler).contains("too"));
		print(omegler.getWindow().getDecorView(), "");
		omegler.findViewById(R.id.endChat).performClick();
		// The loop has ended before the chat server stops.
		omegler.loop.join();
		chatServer.stop();
		// Saved after the chat ends, so the log holds the disconnect row too.
		shadowOf(omegler).clickMenuItem(R.id.omeglermenu_save_log);
		System.out.println("Menu, Save conversation: " + ShadowToast.getTextOfLatestToast() + ": "
				+ LogsTest.logs()[0]);
		uploadServer.stop();
	}

	static void print(View view, String indent) {
		// A hidden view is skipped along with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			System.out.println(indent + "list, " + list.getAdapter().getCount() + " rows:");
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				print(list.getAdapter().getView(i, null, list), indent + "  ");
			}
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Empty text views without a hint print nothing; an empty box prints its hint in
			// parentheses.
			if (text.length() > 0 || text.getHint() != null) {
				System.out.println(indent + view.getClass().getSimpleName() + ": "
						+ (text.length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
			}
		} else if (view instanceof ViewGroup) {
			// Children keep the parent's indent; only list rows are indented further.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
