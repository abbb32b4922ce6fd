/*
 * Checks the map flow under Robolectric. The map screen finishes and opens the download dialog
 * until the obb map file has the full size the application expects. Once it does, the screen shows
 * the page's place, the whole map, or the device's last known position. It also checks that the
 * download dialog starts, restarts or stops the download service. The tests share the map file
 * written to Robolectric's external storage and the static DownloadService.downloadIsOn flag.
 */
package com.fensavo.TravelSaudiArabiaAppFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fensavo.TravelSaudiArabiaAppFree.MapClasses.MapDownloadDialog;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * This is the Robolectric application, cast to the app's class so the tests can read the
	 * expected map size and which screen last asked for the map.
	 */
	myApplication app = (myApplication) RuntimeEnvironment.getApplication();

	/**
	 * Builds the obb path on external storage that writeMap fills; the map screen must check this
	 * same file for the tests to mean anything.
	 */
	static File mapFile(Context context) {
		return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName() + "/saudi_arabia.map");
	}

	/**
	 * Makes a file of the given length without writing any bytes, since the tests only vary its
	 * size; mkdirs comes first because the obb folder doesn't exist on fresh storage.
	 */
	void writeMap(long length) throws Exception {
		mapFile(app).getParentFile().mkdirs();
		RandomAccessFile file = new RandomAccessFile(mapFile(app), "rw");
		file.setLength(length);
		file.close();
	}

	/**
	 * Takes the next started activity off the shadow application's queue, so each call returns a
	 * new intent, or null once the queue is empty.
	 */
	Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** What the map shows, or null when the screen closed for the download dialog. */
	static String showMap(Intent intent) {
		// setup runs create, start and resume; a screen that called finish during them reports it
		// through isFinishing.
		Activity screen = Robolectric.buildActivity(MapScreenPortrait.class, intent).setup().get();
		if (screen.isFinishing())
			return null;
		// The map is read as the first child of the content frame, so the screen must set the map
		// view as its root; the MapView puts what it draws into its content description.
		View map = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		return map.getContentDescription().toString();
	}

	@Test
	public void withoutTheWholeMapFileTheMapButtonOpensTheDownloadDialog() throws Exception {
		Listest contents = Robolectric.buildActivity(Listest.class).setup().get();
		contents.findViewById(R.id.button3).performClick();
		// The contents screen's map button starts the map screen; that intent is kept and shown
		// twice below.
		Intent map = next();
		assertEquals(null, showMap(map));
		// Finishing the map screen must also have started the download dialog, which comes next on
		// the same queue.
		assertEquals(MapDownloadDialog.class.getName(), next().getComponent().getClassName());
		// A file one byte short of getMapFileSize still counts as missing, so an existing but
		// partly downloaded map doesn't open.
		writeMap(app.getMapFileSize() - 1);
		assertEquals(null, showMap(map));
	}

	@Test
	public void theMapShowsThePagesPlaceTheWholeMapOrTheDevicesPosition() throws Exception {
		// With exactly the expected size, the map screen stays open.
		writeMap(app.getMapFileSize());
		Host.openPage("Mecca.htm", null).findViewById(R.id.button3).performClick();
		// Mecca.htm passes coords 21.4225,39.8262 and id 2 (see PageTest), so the map centres
		// there with the marker labelled 2.
		assertEquals("saudi_arabia.map: 21.4225, 39.8262 [2]", showMap(next()));
		assertEquals("map", app.getFromLocation());
		Host.openPage("Saudi_Arabia_eat.htm", null).findViewById(R.id.button3).performClick();
		// A page that carries no coordinates opens the map with no centre, that is, the whole map.
		assertEquals("saudi_arabia.map: whole map", showMap(next()));

		Intent nearby = new Intent(app, MapScreenPortrait.class).putExtra("type", "nearby");
		// With no last known location, the nearby map falls back to the whole map and shows a
		// toast saying the position is not known.
		assertEquals("saudi_arabia.map: whole map", showMap(nearby));
		assertEquals("nearby", app.getFromLocation());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("not known"));
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(24.5);
		here.setLongitude(46.5);
		// After this, Robolectric's LocationManager returns the fix as the network provider's last
		// known location, so the same nearby intent now centres on 24.5, 46.5 with the You are
		// here marker.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		assertEquals("saudi_arabia.map: 24.5, 46.5 [You are here]", showMap(nearby));
	}

	Button button(Activity dialog, int id) {
		return dialog.findViewById(id);
	}

	@Test
	public void downloadDialogStartsContinuesStartsOverOrPauses() {
		Activity dialog = Robolectric.buildActivity(MapDownloadDialog.class).setup().get();
		assertEquals("Download", button(dialog, R.id.downloadButton).getText());
		button(dialog, R.id.downloadButton).performClick();
		// getNextStartedService also takes the intent off its queue, so the later calls see only
		// services started after this one.
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		// This is port 8089 on this machine, where MapServer can serve the map when it is started
		// with that port.
		assertEquals("http://localhost:8089/saudi_arabia.map", download.getStringExtra("downloadUrl"));
		assertEquals("saudi_arabia.map", download.getStringExtra("fileName"));
		assertEquals(app.getMapFileSize(), download.getLongExtra("actualFileSize", 0));
		// Each boolean is read with the opposite default, so the assertion proves the extra was
		// put with false rather than left out.
		assertFalse(download.getBooleanExtra("startFromScratch", true));
		assertFalse(download.getBooleanExtra("networkStateBool", true));
		assertTrue(dialog.isFinishing());

		dialog = Robolectric.buildActivity(MapDownloadDialog.class).setup().get();
		button(dialog, R.id.startOverButton).performClick();
		// The default of false proves that start-over sets startFromScratch to true.
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("startFromScratch", false));

		// The static flag is set by hand so the dialog believes a download is running. The dialog
		// then hides start-over, relabels cancel to Close, and its download button clears the flag
		// instead of starting a service, so the flag ends this test false.
		DownloadService.downloadIsOn = true;
		dialog = Robolectric.buildActivity(MapDownloadDialog.class).setup().get();
		assertEquals(View.GONE, button(dialog, R.id.startOverButton).getVisibility());
		assertEquals("Close", button(dialog, R.id.cancelButton).getText());
		button(dialog, R.id.downloadButton).performClick();
		assertFalse(DownloadService.downloadIsOn);
		assertEquals(null, shadowOf(app).getNextStartedService());
	}
}
