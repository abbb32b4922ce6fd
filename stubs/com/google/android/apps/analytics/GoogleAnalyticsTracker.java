/*
 * Stand-in for the old analytics SDK's tracker, which no registry serves: it sends nothing, each
 * hit is only logged.
 */
package com.google.android.apps.analytics;

import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void trackPageView(String page) {
		Log.d("ANALYTICS", "page view " + page);
	}

	public void setCustomVar(int index, String name, String value) {
		Log.d("ANALYTICS", "custom var " + index + " " + name + "=" + value);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.d("ANALYTICS", "event " + category + "/" + action + "/" + label + " " + value);
	}
}
