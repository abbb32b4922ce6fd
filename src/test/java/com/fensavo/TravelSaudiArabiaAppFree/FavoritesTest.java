/*
 * Adds pages to the favourites through the add button of an open page. It checks the icon change,
 * the saved list and its reload after a fresh onCreate, the title and url each entry gets, that a
 * url is stored only once, and that a listed entry reopens at its anchor. It also checks that the
 * index page cannot be added.
 */
package com.fensavo.TravelSaudiArabiaAppFree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
	myApplication app = (myApplication) RuntimeEnvironment.getApplication();

	static int icon(TravelApp page) {
		// Icons are compared by the resource id they were created from, since the drawables
		// themselves cannot be compared.
		return shadowOf(((ImageView) page.findViewById(R.id.addToFav)).getDrawable()).getCreatedFromResId();
	}

	static TravelApp add(String url, String anchor) {
		TravelApp page = Host.openPage(url, anchor);
		page.findViewById(R.id.addToFav).performClick();
		return page;
	}

	@Test
	public void addedSectionIsSavedListedOpensAtItsAnchorAndSurvivesARestart() {
		TravelApp page = Host.openPage("Mecca.htm", "see");
		assertEquals(R.drawable.tg_fav_add_xml, icon(page));
		page.findViewById(R.id.addToFav).performClick();
		assertEquals(R.drawable.tg_fav_add_pressed, icon(page));

		// Running onCreate again drops the list in memory and reads it back from the private file,
		// which proves the save reached storage.
		app.onCreate();
		assertEquals(1, myApplication.Favorites.size());
		Favorites list = Robolectric.buildActivity(FavoritesPortrait.class).setup().get();
		assertEquals("See - Mecca", list.getListAdapter().getItem(0));
		// The click reaches onListItemClick, which splits "Mecca.htm#see" into the url and anchor
		// checked below.
		shadowOf(list.getListView()).performItemClick(0);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(TravelAppPortrait.class.getName(), open.getComponent().getClassName());
		assertEquals("Mecca.htm", open.getStringExtra("url"));
		assertEquals("see", open.getStringExtra("anchor"));
		TravelApp reopened = Host.load(Robolectric.buildActivity(TravelAppPortrait.class, open).setup().get());
		assertEquals(R.drawable.tg_fav_add_pressed, icon(reopened));
		// The reopened page jumps to the anchor by replacing its location with "#see".
		assertEquals("javascript:window.location.replace('#see');", PageTest.afterJump(reopened));
	}

	@Test
	public void addingTwiceKeepsOneEntry() {
		add("Riyadh.htm", "eat");
		// The second add finds the same url and adds nothing, so the entry keeps its first title.
		add("Riyadh.htm", "eat");
		assertEquals(1, myApplication.Favorites.size());
		assertEquals("Eat - Riyadh", myApplication.Favorites.get(0).name);
		assertEquals("Riyadh.htm#eat", myApplication.Favorites.get(0).url);
	}

	@Test
	public void titleIsTheSectionsHeadingItsBoldTermOrThePageTitle() {
		// Without an anchor the page title is used, a section gives "Heading - Page", and an
		// anchor on a bold term gives that term alone.
		add("city_Taif.htm", null);
		add("city_Jeddah.htm", "see");
		add("Mecca.htm", "zamzam");
		add("Mecca.htm", "get_around");
		assertEquals("Taif", myApplication.Favorites.get(0).name);
		assertEquals("city_Taif.htm", myApplication.Favorites.get(0).url);
		assertEquals("See - Jeddah", myApplication.Favorites.get(1).name);
		assertEquals("Zamzam Well", myApplication.Favorites.get(2).name);
		assertEquals("Get around - Mecca", myApplication.Favorites.get(3).name);
	}

	@Test
	public void theIndexCannotBeAdded() {
		// The index page refuses the add with a toast and leaves the list empty.
		TravelApp index = Host.load(Robolectric.buildActivity(IndexScreenPortrait.class).setup().get());
		index.findViewById(R.id.addToFav).performClick();
		assertEquals("Cannot add to favorites", ShadowToast.getTextOfLatestToast());
		assertEquals(0, myApplication.Favorites.size());
	}
}
