/*
 * Lists the log files kept in the app's external-storage logs folder over a dark or bright
 * background chosen by a saved preference. Tapping a row opens that file in LogViewerWeb, passing
 * its full path under the "loc" extra. A long press offers share or delete, and both look a file
 * up in the files array by row position. After a delete the list is rebuilt, and the screen closes
 * with a toast once no logs remain.
 */
package org.dorveren.fromegle;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class LogViewerActivity extends ListActivity{
	
	String extStorageDirectory;
	/**
	 * Filled by populateList in the same order as the adapter rows, so a row position indexes
	 * straight into it; it must be refreshed whenever the adapter is.
	 */
	File[] files;
	ShareHelper shareHelper;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		
		SharedPreferences prefs = getSharedPreferences("FroMeglePreferences", MODE_PRIVATE);
		// The dark theme is used when the preference has never been saved.
		boolean isDarkTheme = prefs.getBoolean("darktheme", true);
		
		if (isDarkTheme) {
			getListView().setBackgroundDrawable(getResources().getDrawable(R.drawable.dark_background));
		} else {
			getListView().setBackgroundDrawable(getResources().getDrawable(R.drawable.bright_background));
		}
		
		// A transparent cache hint stops the list from painting a solid color over the background
		// image while it scrolls.
		getListView().setCacheColorHint(Color.TRANSPARENT);
		
		// The share helper and context menu are set up only when there is something to list;
		// otherwise the activity closes before the user sees it.
		if(!populateList()){
			Toast.makeText(getApplicationContext(), "There are no Logs!", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			shareHelper = new ShareHelper(this);
			registerForContextMenu(getListView());
		}
		
		
	}
	
	/**
	 * Returns false when the folder is missing, when listFiles gives null, or when the folder is
	 * empty. Otherwise it installs an adapter of bare file names and returns true.
	 */
	private boolean populateList(){
		//Check to see if the log directory exists and has logs
		extStorageDirectory = Environment.getExternalStorageDirectory().toString();
		
		File mDir = new File(Environment.getExternalStorageDirectory().toString() + "/Android/data/org.dorveren.fromegle/files/", "logs");
		
		if (mDir.isDirectory()){
			files = mDir.listFiles();
			
			if(files == null || files.length == 0){
				return false;
			} else {
				String[] sFiles = new String[files.length];
				
				for(int i = 0; i < files.length; i++){
					// Keeps only the last path segment, so ".../files/logs/chat1.html" is shown as
					// "chat1.html".
					String[] split = files[i].toString().split("/");
					sFiles[i] = split[split.length-1];
				}
				
				setListAdapter(new ArrayAdapter<String>(this, R.layout.logrow, R.id.logrowlabel, sFiles));
				return true;
			}
		} else {
			return false;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.logsmenu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.logsmenu_share_log:
			shareHelper.share( files[((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position] );
			return true;
		case R.id.logsmenu_delete_log:
			// Rebuilding the list right after the delete keeps the files array and the adapter
			// rows aligned, so later positions still point at the right file.
			File f = files[((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position];
			f.delete();
			if(!populateList()){
				Toast.makeText(getApplicationContext(), "There are no Logs!", Toast.LENGTH_SHORT).show();
				finish();
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	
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
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		Intent myIntent = new Intent(getApplicationContext(), LogViewerWeb.class);
		// The full path is sent, not the shown name, so the viewer can open the file without
		// knowing the folder.
		myIntent.putExtra("loc", files[position].toString());
		startActivity(myIntent);
	}
	
}
