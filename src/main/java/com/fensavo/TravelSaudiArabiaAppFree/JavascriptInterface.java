/*
 * Holds the screen's context, the application context and the application object. saveFavorites
 * looks the url up in the shared favourites list, appends a new entry only when it is missing, and
 * serializes the whole list to one private file, which myApplication.onCreate reads back at
 * start-up.
 */
package com.fensavo.TravelSaudiArabiaAppFree;

import android.content.Context;
import android.util.Log;

import java.io.ObjectOutputStream;

/**
 * Handed to each page's script as "Android", and used by TravelApp to add a favourite.
 */
public class JavascriptInterface {
	Context mContext;
	Context appContext;
	myApplication app;

	public JavascriptInterface(Context context, Context appContext, myApplication app) {
		this.mContext = context;
		this.appContext = appContext;
		this.app = app;
	}

	/**
	 * Adds the favourite unless its url is saved already, then writes all favourites to the
	 * app's private storage. Returns false when they could not be written.
	 */
	public boolean saveFavorites(String title, String url) {
		boolean exists = false;
		for (myApplication.Favorite favorite : myApplication.Favorites)
			if (favorite.url.equals(url))
				exists = true;
		if (!exists)
			myApplication.Favorites.add(new myApplication.Favorite(title, url));
		try {
			// Without append mode the file is replaced, so the full list is rewritten each time,
			// even when nothing was added; a url already saved keeps its first title.
			ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput(myApplication.FAVORITES_FILE, Context.MODE_PRIVATE));
			out.writeObject(myApplication.Favorites);
			out.close();
			return true;
		} catch (Exception e) {
			Log.d("JAVASCRIPTINTERFACE", "saveFavorites: " + e);
			return false;
		}
	}
}
