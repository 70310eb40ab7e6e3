/*
 * Reads the log file at the path in the "loc" extra and shows it as HTML in a WebView, with an
 * options-menu item that shares the same file. A missing or empty extra closes the activity at
 * once. When reading fails, getFileContents shows a toast, finishes the activity and returns null,
 * so no page is loaded and shareHelper is left unset.
 */
package org.dorveren.fromegle;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class LogViewerWeb extends Activity {

	ShareHelper shareHelper;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		getMenuInflater().inflate(R.menu.logmenu, menu);
		
		return true;
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.logmenu_share_log:
			// The File is rebuilt from the intent extra rather than kept from onCreate.
			shareHelper.share(new File(getIntent().getStringExtra("loc")));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.logviewerweb);
		
		WebView wv = (WebView) findViewById(R.id.webView1);
		String loc = getIntent().getStringExtra("loc");
		//Check to see if log is real
		if(loc != null && !loc.isEmpty()){
			
			String finalhtml = getFileContents(new File(loc));
			
			if(finalhtml != null){
				// The text is handed over as HTML declared UTF-8, after being decoded with the
				// platform default charset in getFileContents.
				wv.loadDataWithBaseURL("Fromegle", finalhtml, "text/html", "utf-8", "");
				shareHelper = new ShareHelper(this);
			}
		} else {
			finish();
		}
		
		
	}
	
	/**
	 * Joins every line with its line break dropped, so the lines "a" and "b" become "ab". Any
	 * exception closes the activity and yields null.
	 */
	private String getFileContents(File file){
		try{
			String finalhtml = "";
			
			FileInputStream fIS = new FileInputStream(file);
			BufferedReader buf = new BufferedReader(new InputStreamReader(fIS));
			
			while(true){
				String line = buf.readLine();
				if(line != null){
					finalhtml += line;
				} else {
					break;
				}
			}
			buf.close();
			return finalhtml;
			
		} catch(Exception e){
			Toast.makeText(getApplicationContext(), "Error Reading File", Toast.LENGTH_SHORT).show();
			finish();
			return null;
		}
	}
}
