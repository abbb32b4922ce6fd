/*
 * Checks the page screen under Robolectric, with Host replaying the page loads that the shadow
 * WebView doesn't run. Pages load from the aFull assets folder and then jump to their anchor after
 * a short delay. Links load in place, open a new page screen, or leave the app. Back walks the
 * page history before closing. The find dialog and volume keys drive the WebView's search, and the
 * top bar and menu open other screens or load pages in place.
 */
package com.fensavo.TravelSaudiArabiaAppFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewProvider;
import android.widget.EditText;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
	/**
	 * Every asset page url the screen builds from a bare file name such as Mecca.htm starts with
	 * this prefix.
	 */
	static final String ASSETS = "file:///android_asset/aFull/";

	static WebView webView(TravelApp screen) {
		return screen.findViewById(R.id.webview);
	}

	/**
	 * Returns the last url handed to loadUrl, including javascript: urls; webView.getUrl instead
	 * keeps reporting the page Host put in history.
	 */
	static String loaded(TravelApp screen) {
		return shadowOf(webView(screen)).getLastLoadedUrl();
	}

	/**
	 * Runs the main-looper tasks due within the next second, so the screen's posted anchor jump
	 * gets to call loadUrl.
	 */
	static String afterJump(TravelApp screen) {
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		return loaded(screen);
	}

	Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void pageLoadsFromAssetsAndJumpsToItsAnchor() {
		// For example, anchor see loads Mecca.htm itself first, then the page jumps with
		// window.location.replace('#see').
		TravelApp page = Host.openPage("Mecca.htm", "see");
		assertEquals(ASSETS + "Mecca.htm", webView(page).getUrl());
		assertEquals("javascript:window.location.replace('#see');", afterJump(page));
	}

	@Test
	public void aScreenRestoredFromItsSavedStateKeepsScriptAndZoom() {
		// recreate destroys the activity and builds a new one from its saved instance state; the
		// new WebView must still have JavaScript and built-in zoom on.
		TravelApp page = Robolectric.buildActivity(TravelAppPortrait.class, new Intent().putExtra("url", "Mecca.htm")).setup().recreate().get();
		assertTrue(webView(page).getSettings().getJavaScriptEnabled() && webView(page).getSettings().getBuiltInZoomControls());
	}

	@Test
	public void anchorMissingFromThePageJumpsToBuyfull() {
		// The anchor nosuch isn't on Mecca.htm, so the jump goes to #buyfull instead.
		assertEquals("javascript:window.location.replace('#buyfull');", afterJump(Host.openPage("Mecca.htm", "nosuch")));
	}

	@Test
	public void aMissingPageSaysWrongLink() {
		TravelApp page = Host.openPage("Mecca.htm", null);
		// -14 is WebViewClient's ERROR_FILE_NOT_FOUND, reported for an asset page that doesn't
		// exist.
		shadowOf(webView(page)).getWebViewClient().onReceivedError(webView(page), -14, "not found", ASSETS + "none.htm");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Wrong link!"));
	}

	@Test
	public void linksLoadInPlaceOpenANewScreenOrGoOut() {
		TravelApp page = Host.openPage("Mecca.htm", null);
		WebViewClient client = shadowOf(webView(page)).getWebViewClient();

		// Returning true means the client took the link over itself: mecca_trans.htm loads in this
		// same WebView.
		assertTrue(client.shouldOverrideUrlLoading(webView(page), ASSETS + "mecca_trans.htm"));
		assertEquals(ASSETS + "mecca_trans.htm", loaded(page));

		// Medina.htm#see starts a new page screen instead, with the url relative to the assets
		// folder and the anchor kept.
		client.shouldOverrideUrlLoading(webView(page), ASSETS + "Medina.htm#see");
		Intent section = next();
		assertEquals("Medina.htm#see", section.getStringExtra("url"));
		// The new screen's load has to be replayed by Host, just as openPage does.
		TravelApp medina = Host.load(Robolectric.buildActivity(TravelAppPortrait.class, section).setup().get());
		assertEquals(ASSETS + "Medina.htm", webView(medina).getUrl());
		assertEquals("javascript:window.location.replace('#see');", afterJump(medina));

		// Web, mail, phone, store and geo links each leave the app as an ACTION_VIEW intent
		// carrying the url unchanged as its data.
		for (String out : new String[] { "http://www.visitsaudi.com", "mailto:info@example.com", "tel:123", "market://details?id=x", "geo:21.4,39.8" }) {
			client.shouldOverrideUrlLoading(webView(page), out);
			Intent intent = next();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(out, intent.getDataString());
		}
	}

	@Test
	public void backWalksThePageHistoryThenCloses() {
		TravelApp page = Host.openPage("Mecca.htm", null);
		// Replaying the second load puts mecca_trans.htm into history after Mecca.htm. The first
		// back then calls goBack once; the second finds no earlier entry and finishes the screen.
		shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), ASSETS + "mecca_trans.htm");
		Host.load(page);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(webView(page)).getGoBackInvocations());
		assertFalse(page.isFinishing());
		page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(page.isFinishing());
	}

	@Test
	public void findDialogCancelFindAndVolumeKeysDriveTheWebViewsFind() {
		TravelApp page = Host.openPage("Mecca.htm", null);
		List<String> find = new ArrayList<String>();
		WebView webView = webView(page);
		Object engine = ReflectionHelpers.getField(webView, "mProvider");
		// The WebView's provider is wrapped in a proxy that logs the find calls in order and
		// forwards every call to the real provider, so the WebView keeps working.
		ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
				new Class<?>[] { WebViewProvider.class }, (proxy, method, args) -> {
					if (method.getName().matches("findAll|findNext|clearMatches"))
						find.add(method.getName() + (args == null ? "" : " " + args[0]));
					return method.invoke(engine, args);
				}));

		shadowOf(page).clickMenuItem(R.id.find);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.findText)).setText("Kaaba");
		dialog.findViewById(R.id.Button01).performClick();
		assertFalse(dialog.isShowing());
		page.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		page.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		shadowOf(page).clickMenuItem(R.id.findCancel);
		page.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		// The expected trace: clearMatches then findAll for the new text; volume down steps
		// forward and volume up steps back; cancelling the find clears the matches, after which
		// the volume key calls nothing.
		assertEquals(List.of("clearMatches", "findAll Kaaba", "findNext true", "findNext false", "clearMatches"), find);

		shadowOf(page).clickMenuItem(R.id.find);
		dialog = ShadowDialog.getLatestDialog();
		// The dialog's second button only has to close it here.
		dialog.findViewById(R.id.Button02).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void topBarButtonsOpenContentsIndexMapNearbyAndFavorites() {
		TravelApp page = Host.openPage("Mecca.htm", null);
		page.findViewById(R.id.button1).performClick();
		assertEquals(ListestPortrait.class.getName(), next().getComponent().getClassName());
		// Opening the contents screen also finishes this page screen.
		assertTrue(page.isFinishing());

		page.findViewById(R.id.button2).performClick();
		Intent index = next();
		assertEquals(IndexScreenPortrait.class.getName(), index.getComponent().getClassName());
		// The index screen loads the A to Z index page from the assets.
		assertEquals(ASSETS + "indexAZoverall.htm", loaded(Robolectric.buildActivity(IndexScreenPortrait.class, index).setup().get()));

		page.findViewById(R.id.button3).performClick();
		Intent map = next();
		assertEquals(MapScreenPortrait.class.getName(), map.getComponent().getClassName());
		assertEquals("map", map.getStringExtra("type"));
		assertEquals("Mecca.htm", map.getStringExtra("url"));
		// MapTest shows these extras drawn as 21.4225, 39.8262 [2]; the map_Hajj.htm page below
		// gives id poly.
		assertEquals("2", map.getStringExtra("id"));
		assertEquals("21.4225,39.8262", map.getStringExtra("coords"));
		Host.openPage("map_Hajj.htm", null).findViewById(R.id.button3).performClick();
		assertEquals("poly", next().getStringExtra("id"));

		page.findViewById(R.id.button4).performClick();
		assertEquals("nearby", next().getStringExtra("type"));
		page.findViewById(R.id.button5).performClick();
		assertEquals(FavoritesPortrait.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void menuLoadsAboutAndHowToInPlace() {
		TravelApp page = Host.openPage("Mecca.htm", null);
		shadowOf(page).clickMenuItem(R.id.about);
		// About and how-to load their asset pages into this same WebView.
		assertEquals(ASSETS + "iiAboutApp.htm", loaded(page));
		shadowOf(page).clickMenuItem(R.id.howto);
		assertEquals(ASSETS + "iiTravelInstructionsApps.htm", loaded(page));
	}
}
