/*
 * Uploads a saved conversation file in the background and offers the server's reply for sharing.
 * share stores the file in htmlOutput and starts a new thread running uploadingThread. That thread
 * posts the file as a multipart part, reads the whole response body, and on status 200 opens a
 * share chooser with the reply appended to a fixed message. Any exception, including a non-200
 * status, posts uploadFailed to the Handler made in the constructor, so the toast runs on that
 * thread's looper. htmlOutput is a single field, so a second call to share before the thread reads
 * it replaces the file.
 */
package org.dorveren.fromegle;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class ShareHelper {
	public static String UPLOAD_URL = "http://uploads.example/ulog.php";

	private Activity activity;
	private File htmlOutput;
	private Handler h;

	public ShareHelper(Activity act) {
		this.activity = act;
		this.h = new Handler();
	}

	private final Runnable uploadFailed = new Runnable() {
		public void run() {
			Toast.makeText(activity.getApplicationContext(), "Upload Failed...",
					Toast.LENGTH_SHORT).show();
		}
	};

	private final Runnable uploadingThread = new Runnable() {
		public void run() {
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost postRequest = new HttpPost(UPLOAD_URL);
				MultipartEntity reqEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);

				// The file is sent under the part name "log" with the text/html content type.
				FileBody bin = new FileBody(htmlOutput, "text/html");
				reqEntity.addPart("log", bin);
				postRequest.setEntity(reqEntity);
				HttpResponse res = httpClient.execute(postRequest);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(res.getEntity().getContent(),
								"UTF-8"));
				String sResponse;
				StringBuilder s = new StringBuilder();
				// Lines are joined without separators, so s is the body with its line breaks
				// removed.
				while ((sResponse = reader.readLine()) != null) {
					s.append(sResponse);
				}
				reader.close();
				httpClient.getConnectionManager().shutdown();
				System.out.println("Response: " + s);
				// The status is checked only after the body has been read and the connection shut
				// down; a refusal becomes an IOException and is handled by the catch below.
				if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
					throw new IOException("Upload refused: " + res.getStatusLine());
				Intent i = new Intent(Intent.ACTION_SEND); 
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_SUBJECT,
						"OHMegler Conversation");
				i.putExtra(Intent.EXTRA_TEXT,
						"Check out the anonymous conversation I had on OHMegler: "
								+ s);
				activity.startActivity(Intent.createChooser(i,
						"Share Conversation"));
			} catch (Exception e) {
				h.post(uploadFailed);
			}
		}
	};

	public void share(File outputFile) {
		htmlOutput = outputFile;
		Thread uploader = new Thread(uploadingThread);
		Toast.makeText(activity.getApplicationContext(), "Uploading...",
				Toast.LENGTH_SHORT).show();
		uploader.start();
	}
}
