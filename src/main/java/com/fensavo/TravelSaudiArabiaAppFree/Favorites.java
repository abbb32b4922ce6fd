/*
 * Builds a plain list from the titles in the shared myApplication.Favorites and, on a tap, starts
 * the page screen for that entry: the full-size class on a large screen, the portrait class
 * otherwise. The list position indexes myApplication.Favorites directly, so the two must stay in
 * the same order while the screen is shown.
 */
package com.fensavo.TravelSaudiArabiaAppFree;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the saved favourites; a tap opens the page, at its anchor.
 */
public class Favorites extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> names = new ArrayList<String>();
		for (myApplication.Favorite favorite : myApplication.Favorites)
			names.add(favorite.name);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering on every resume lets myApplication.killApp finish this screen with all the
		// others.
		myApplication.allInstances.add(this);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String url = myApplication.Favorites.get(position).url;
		Intent i;
		if (myApplication.isLargeScreen(getApplicationContext()))
			i = new Intent(this, TravelApp.class);
		else i = new Intent(this, TravelAppPortrait.class);
		// an anchor after '#' is passed separately from the page name, as in Listest
		if (url.contains("#")) {
			// For "Mecca.htm#see" the url sent is "Mecca.htm" and the anchor is "see", both as an
			// extra and in the shared application state.
			String[] arUrl = url.split("#");
			url = arUrl[0];
			i.putExtra("anchor", arUrl[1]);
			((myApplication) getApplication()).setAnchor(arUrl[1]);
		}
		i.putExtra("url", url);
		startActivity(i);
	}
}
