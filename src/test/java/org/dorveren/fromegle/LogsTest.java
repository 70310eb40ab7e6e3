package org.dorveren.fromegle;

import static org.dorveren.fromegle.AppTest.launch;
import static org.dorveren.fromegle.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {

	static File[] logs() {
		// The same directory saveLog writes to.
		return new File(Environment.getExternalStorageDirectory() + "/Android/data/org.dorveren.fromegle/files/logs").listFiles();
	}

	/** Omegler with a short conversation, saved from its menu. */
	static Omegler saved() throws Exception {
		Omegler omegler = (Omegler) launch();
		omegler.adapter.addOmegleEvent(new OmegleEvent("connected", new String[] { "" }, -1));
		// The angle brackets check that the saved HTML escapes the text.
		omegler.adapter.addOmegleEvent(new OmegleEvent("msg", new String[] { "<hello>" }, OmegleEvent.YOU));
		shadowOf(omegler).clickMenuItem(R.id.omeglermenu_save_log);
		return omegler;
	}

	/** Starts the activity that the screen asked for last. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// This takes the intent off the queue, so each call sees the next start.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The context menu's item for the list's first row. */
	static MenuItem onFirstLog(int id) {
		// Position 0 is the first log in the list.
		final ContextMenuInfo first = new AdapterView.AdapterContextMenuInfo(null, 0, 0);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return first;
			}
		};
	}

	@Test
	public void saveThenListAndOpen() throws Exception {
		Omegler omegler = saved();
		assertEquals("Log saved", ShadowToast.getTextOfLatestToast());
		shadowOf(omegler).clickMenuItem(R.id.omeglermenu_view_logs);
		LogViewerActivity viewer = next(omegler, LogViewerActivity.class);
		// Only one log has been saved, so index 0 holds it.
		assertEquals(logs()[0].getName(), viewer.getListView().getItemAtPosition(0));
		shadowOf(viewer.getListView()).performItemClick(0);
		LogViewerWeb web = next(viewer, LogViewerWeb.class);
		String html = shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
		// The plain adapter writes div rows of class logItem and escapes "<hello>".
		assertTrue(html, html.startsWith("<html><body><div class=\"logItem\">") && html.contains("Connected!")
				&& html.contains("&lt;hello&gt;"));
	}

	@Test
	public void deletingTheLastLogClosesTheViewer() throws Exception {
		saved();
		LogViewerActivity viewer = Robolectric.buildActivity(LogViewerActivity.class).setup().get();
		viewer.onContextItemSelected(onFirstLog(R.id.logsmenu_delete_log));
		// Deleting the only log leaves the list empty, so the viewer says so and finishes.
		assertEquals(0, logs().length);
		assertEquals("There are no Logs!", ShadowToast.getTextOfLatestToast());
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void shareUploadsTheLogAndOffersItsAddress() throws Exception {
		UploadServer upload = new UploadServer(0);
		ShareHelper.UPLOAD_URL = upload.root() + "ulog.php";
		saved();
		LogViewerActivity viewer = Robolectric.buildActivity(LogViewerActivity.class).setup().get();
		viewer.onContextItemSelected(onFirstLog(R.id.logsmenu_share_log));
		waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		String address = text.substring(text.indexOf("http://"));
		byte[] served = new URL(address).openStream().readAllBytes();
		// The served bytes must equal the saved file.
		assertEquals(new String(Files.readAllBytes(logs()[0].toPath())), new String(served));

		// With the upload server stopped, sharing ends in the failure toast.
		upload.stop();
		viewer.onContextItemSelected(onFirstLog(R.id.logsmenu_share_log));
		waitFor(() -> "Upload Failed...".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void themeSwitchIsStoredAndTheScreensFollow() throws Exception {
		Omegler omegler = saved();
		shadowOf(omegler).clickMenuItem(R.id.omeglermenu_switch_theme);
		// The default is true, so the first switch stores false.
		assertFalse(omegler.getSharedPreferences("FroMeglePreferences", Omegler.MODE_PRIVATE).getBoolean("darktheme", true));
		assertEquals(R.drawable.bright_background,
				shadowOf(omegler.getListView().getBackground()).getCreatedFromResId());
		// Row 1 is the YOU row; in the bright theme its text is drawn in 0xFF0030B0.
		TextView you = (TextView) omegler.adapter.getView(1, null, omegler.getListView()).findViewById(R.id.rowText);
		assertEquals(0xFF0030B0, you.getCurrentTextColor());
		// A new viewer reads the stored preference and takes the bright background too.
		LogViewerActivity viewer = Robolectric.buildActivity(LogViewerActivity.class).setup().get();
		assertEquals(R.drawable.bright_background,
				shadowOf(viewer.getListView().getBackground()).getCreatedFromResId());

		// A second switch goes back to dark.
		shadowOf(omegler).clickMenuItem(R.id.omeglermenu_switch_theme);
		assertEquals(R.drawable.dark_background,
				shadowOf(omegler.getListView().getBackground()).getCreatedFromResId());
	}
}
