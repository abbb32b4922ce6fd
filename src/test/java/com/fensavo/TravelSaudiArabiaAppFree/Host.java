/*
 * Drives a page screen through a page load under Robolectric, whose WebView only records the url
 * it is asked to load and runs no client callbacks. openPage builds the portrait page screen from
 * a url and an optional anchor, then calls load. load replays onPageStarted and onPageFinished on
 * the screen's own WebViewClient, so the screen reacts as if the page had really loaded.
 */
package com.fensavo.TravelSaudiArabiaAppFree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The host's part for the tests: a WebView's page loads, as a WebView makes them. */
class Host {

	static TravelApp openPage(String url, String anchor) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TravelAppPortrait.class).putExtra("url", url);
		if (anchor != null) {
			intent.putExtra("anchor", anchor);
			((myApplication) RuntimeEnvironment.getApplication()).setAnchor(anchor);
		}
		return load(Robolectric.buildActivity(TravelAppPortrait.class, intent).setup().get());
	}

	/** Runs the page load that the screen last asked for: started (again while it loads another url), then finished. */
	static <T extends TravelApp> T load(T screen) {
		WebView webView = screen.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(webView);
		WebViewClient client = shadow.getWebViewClient();
		String url;
		// The loop ends only when onPageStarted leaves the last loaded url unchanged. If the
		// client loads another url on start, that url is started in turn.
		do {
			url = shadow.getLastLoadedUrl();
			client.onPageStarted(webView, url, null);
		} while (!url.equals(shadow.getLastLoadedUrl()));
		// Putting the url into the shadow's history lets webView.getUrl report it and gives goBack
		// an entry to return to.
		shadow.pushEntryToHistory(url);
		client.onPageFinished(webView, url);
		return screen;
	}
}
