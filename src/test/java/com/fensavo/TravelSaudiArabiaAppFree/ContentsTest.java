/*
 * Drives the contents screen under Robolectric and checks what each control opens, using the
 * shadow application's queue of started intents. It covers every entry's page and title, the
 * full-size screens on a large screen, the top-bar buttons, the menu, the search key, the
 * first-launch toast and both loading-error dialogs. Calling myApplication.onCreate again acts as
 * a fresh launch of the shared state.
 */
package com.fensavo.TravelSaudiArabiaAppFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContentsTest {
	myApplication app = (myApplication) RuntimeEnvironment.getApplication();

	Listest start() {
		// setup runs create, start and resume, so start-up toasts and dialogs have already
		// appeared when the screen is returned.
		return Robolectric.buildActivity(Listest.class).setup().get();
	}

	Intent next() {
		// Each call removes the next started intent from the queue, so calls must follow clicks
		// one for one.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void everyEntryOpensItsPageWithItsTitle() throws Exception {
		Listest screen = start();
		ExpandableListAdapter contents = screen.getExpandableListAdapter();
		assertEquals(12, contents.getGroupCount());
		for (int group = 0; group < 12; group++) {
			Drawable icon = ((ImageView) contents.getGroupView(group, false, null, null).findViewById(R.id.image)).getDrawable();
			assertNotNull(icon);
			for (int child = 0; child < contents.getChildrenCount(group); child++) {
				screen.onChildClick(null, null, group, child, 0);
				Intent page = next();
				assertEquals(TravelAppPortrait.class.getName(), page.getComponent().getClassName());
				// open throws unless the url names an asset under aFull/, which fails the test.
				InputStream asset = app.getAssets().open("aFull/" + page.getStringExtra("url"));
				String title = ((java.util.Map<?, ?>) contents.getChild(group, child)).get("childname").toString();
				// The title is looked up as it appears in the HTML: "Food & drink" must occur as
				// ">Food &amp; drink</h3>".
				assertTrue(title, TravelApp.getFile(asset).contains(">" + title.replace("&", "&amp;") + "</h3>"));
			}
		}
	}

	@Test
	@Config(qualifiers = "large")
	public void aLargeScreenOpensTheFullScreens() {
		start().onChildClick(null, null, 4, 0, 0);
		assertEquals(TravelApp.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void topBarButtonsOpenIndexMapNearbyAndFavorites() {
		Listest screen = start();
		screen.findViewById(R.id.button2).performClick();
		Intent index = next();
		assertEquals(IndexScreenPortrait.class.getName(), index.getComponent().getClassName());
		assertEquals("indexAZoverall.htm", index.getStringExtra("url"));
		screen.findViewById(R.id.button3).performClick();
		assertEquals("map", next().getStringExtra("type"));
		screen.findViewById(R.id.button4).performClick();
		Intent nearby = next();
		assertEquals(MapScreenPortrait.class.getName(), nearby.getComponent().getClassName());
		assertEquals("nearby", nearby.getStringExtra("type"));
		// The nearby button also stores "nearby" as the application's id.
		assertEquals("nearby", app.getId());
		screen.findViewById(R.id.button5).performClick();
		assertEquals(FavoritesPortrait.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void menuOpensHowToAndAboutAndExitFinishesEveryScreen() {
		Listest screen = start();
		shadowOf(screen).clickMenuItem(R.id.howto);
		assertEquals("iiTravelInstructionsApps.htm", next().getStringExtra("url"));
		shadowOf(screen).clickMenuItem(R.id.about);
		assertEquals("iiAboutApp.htm", next().getStringExtra("url"));

		TravelApp page = Host.openPage("Mecca.htm", null);
		Favorites favorites = Robolectric.buildActivity(FavoritesPortrait.class).setup().get();
		// Exit from one screen finishes all registered screens, including ones of other classes
		// opened after the list.
		shadowOf(page).clickMenuItem(R.id.exit);
		assertTrue(screen.isFinishing() && page.isFinishing() && favorites.isFinishing());
	}

	@Test
	public void searchKeyOpensTheIndexWithTheFindDialog() {
		start().onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		Intent intent = next();
		assertTrue(intent.getBooleanExtra("findOnPage", false));
		assertEquals("indexAZoverall.htm", intent.getStringExtra("url"));
		TravelApp index = Robolectric.buildActivity(TravelAppPortrait.class, intent).setup().get();
		// The find dialog appears because the intent carries findOnPage.
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		assertEquals("file:///android_asset/aFull/indexAZoverall.htm", shadowOf((android.webkit.WebView) index.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void firstLaunchHintShowsOnceAcrossLaunches() {
		start();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("How to Use"));
		ShadowToast.reset();
		// The first-launch preference is stored, so it outlives this new launch and no hint toast
		// appears again.
		app.onCreate();
		start();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void loadingErrorsShowTheirDialog() throws Exception {
		// Unmounted external storage makes onCreate set error code 1.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		app.onCreate();
		start();
		assertEquals("Something wrong with file system, map may not be available",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is mounted again first, so only the favourites error remains. These plain bytes
		// are not a serialized object, which gives code 2.
		FileOutputStream out = app.openFileOutput(myApplication.FAVORITES_FILE, 0);
		out.write("not favourites".getBytes());
		out.close();
		app.onCreate();
		start();
		assertEquals("Something went wrong when loading favorites, they may not be available",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
