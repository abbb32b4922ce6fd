/*
 * Holds the state shared across screens: static lists recreated in onCreate, fields that pages and
 * maps set and read through accessors, and a first-launch preference. onCreate reads the
 * favourites from the private file that JavascriptInterface writes. It also records a loading
 * error code for screens to report. killApp finishes every screen that registered in allInstances.
 */
package com.fensavo.TravelSaudiArabiaAppFree;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Environment;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The app's state shared by every screen: favourites, the open screens, the page and map
 * variables, and the analytics tracker.
 */
public class myApplication extends Application {

	/** Base name of the offline map; the file is filename + ".map". */
	public static String filename = "saudi_arabia";
	/** Private file that JavascriptInterface writes and onCreate reads the favourites from. */
	static final String FAVORITES_FILE = "favorites";

	public static ArrayList<Activity> instances;
	/**
	 * Screens add themselves here in onResume, so killApp can finish each one.
	 */
	public static ArrayList<Activity> allInstances;
	/**
	 * Order is the order of saving; Favorites uses list positions as indexes into it.
	 */
	public static ArrayList<Favorite> Favorites;

	/** A saved page: its title and "file.htm[#anchor]". */
	public static class Favorite implements Serializable {
		/**
		 * The field layout is part of the saved file: changing it without a serialVersionUID can
		 * make an older file unreadable, which onCreate reports as error code 2.
		 */
		public String name;
		public String url;

		public Favorite(String name, String url) {
			this.name = name;
			this.url = url;
		}
	}

	/**
	 * NetworkStateReceiver forwards network changes only while this is true.
	 */
	private boolean serviceState = false;
	private String id = "";
	private String anchor = "";
	private String fromLocation = "";
	private boolean isInForeground = false;
	private String url = "";
	private float scrollPercent = 0;
	private String scrollUrl = "";
	private String lastActivity = "";
	// 1: external storage is not mounted, 2: the favourites could not be read
	private int loadingErrorCode = 0;
	private GoogleAnalyticsTracker tracker;

	@Override
	public void onCreate() {
		super.onCreate();
		// Because the lists are recreated here, calling onCreate again empties allInstances and
		// reloads the favourites from the file; the tests use this to simulate a restart.
		instances = new ArrayList<Activity>();
		allInstances = new ArrayList<Activity>();
		Favorites = new ArrayList<Favorite>();

		// Only the code is set; favourites are read from internal storage regardless. If storage
		// is unmounted and the file is also unreadable, the code ends as 2.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			loadingErrorCode = 1;
		try {
			ObjectInputStream in = new ObjectInputStream(openFileInput(FAVORITES_FILE));
			// Bytes that are not a serialized object throw here or in the constructor above. That
			// gives code 2 and leaves Favorites as the empty list made above.
			Favorites = (ArrayList<Favorite>) in.readObject();
			in.close();
		} catch (FileNotFoundException e) {
			// nothing saved yet
		} catch (Exception e) {
			Log.d("MYAPPLICATION", "favorites: " + e);
			loadingErrorCode = 2;
		}
		tracker = GoogleAnalyticsTracker.getInstance();
	}

	public static boolean isLargeScreen(Context context) {
		// The mask keeps only the size bits, and the size constants grow from small to xlarge, so
		// the test is true for large and xlarge screens.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("settings", MODE_PRIVATE);
	}

	public boolean getFirstLaunch() {
		// Stays true until setFirstLaunch(false) is stored; commit writes synchronously, so the
		// stored value survives a new launch.
		return getPrefs().getBoolean("firstLaunch", true);
	}

	public void setFirstLaunch(boolean firstLaunch) {
		getPrefs().edit().putBoolean("firstLaunch", firstLaunch).commit();
	}

	public long getMapFileSize() {
		// Read from an integer resource, so the size is limited to the int range, just under 2 GB.
		return getResources().getInteger(R.integer.map_file_size);
	}

	/** Clears the download notices, stops the download and finishes every screen. */
	public void killApp() {
		// The download notices are cleared and the service is stopped before any screen is
		// finished.
		DownloadService.killNotif();
		stopService(new Intent(this, DownloadService.class));
		for (Activity activity : allInstances)
			activity.finish();
	}

	public void setServiceState(boolean serviceState) { this.serviceState = serviceState; }
	public boolean getServiceState() { return serviceState; }
	public void setId(String id) { this.id = id; }
	public String getId() { return id; }
	public void setAnchor(String anchor) { this.anchor = anchor; }
	public String getAnchor() { return anchor; }
	public void setFromLocation(String fromLocation) { this.fromLocation = fromLocation; }
	public String getFromLocation() { return fromLocation; }
	public void setIsInForeground(boolean isInForeground) { this.isInForeground = isInForeground; }
	public void setUrl(String url) { this.url = url; }
	public String getUrl() { return url; }
	public void setScrollPercent(float scrollPercent) { this.scrollPercent = scrollPercent; }
	public float getScrollPercent() { return scrollPercent; }
	public void setScrollUrl(String scrollUrl) { this.scrollUrl = scrollUrl; }
	public String getScrollUrl() { return scrollUrl; }
	public void setLastActivity(String lastActivity) { this.lastActivity = lastActivity; }
	public int getloadingErrorCode() { return loadingErrorCode; }
	public GoogleAnalyticsTracker getTracker() { return tracker; }
}
