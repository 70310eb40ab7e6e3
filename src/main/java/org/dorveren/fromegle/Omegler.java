package org.dorveren.fromegle;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;

public class Omegler extends ListActivity {

	OmegleAdapter adapter;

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
	}
}
