/*
 * Runs the whole map download against a local HTTP server that serves a random map of the expected
 * size. A click in MapDownloadDialog produces a service start intent, which is fed to a
 * DownloadService built by Robolectric. The transfer runs off the test thread, so tests poll
 * toasts, notices and the service's static flags. A replaced ResponseCache lets a test swap in its
 * own response body to simulate a stalled or failing network; it is cleared after every test.
 */
package com.fensavo.TravelSaudiArabiaAppFree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fensavo.TravelSaudiArabiaAppFree.MapClasses.MapDownloadDialog;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.SocketException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import mapserver.MapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	myApplication app = (myApplication) RuntimeEnvironment.getApplication();
	ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	File mapFile = MapTest.mapFile(app);
	/**
	 * The served map has exactly the expected size, so a finished file passes MapScreen's length
	 * check.
	 */
	byte[] map = new byte[(int) app.getMapFileSize()];
	HttpServer server;

	@Before
	public void serveTheMap() throws Exception {
		// A fixed seed gives the same bytes on every run, so failures reproduce.
		new Random(7).nextBytes(map);
		Files.write(new File(folder.getRoot(), "saudi_arabia.map").toPath(), map);
		// The server listens on the port named in the download url resource, so the service's
		// request reaches it.
		server = MapServer.start(folder.getRoot(), Uri.parse(app.getString(R.string.map_download_url)).getPort());
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		mapFile.getParentFile().mkdirs();
		// The flag is static and outlives a test; without the reset, a dialog would show Pause
		// instead of Download.
		DownloadService.downloadIsOn = false;
	}

	@After
	public void stop() {
		server.stop(0);
		// Clearing the cache keeps a replaced body from leaking into the next test.
		ResponseCache.setDefault(null);
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 50 ms and fails after 400 tries, about 20 seconds.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 400);
			Thread.sleep(50);
		}
	}

	/** Clicks a button of the download dialog and runs the service start that it makes. */
	DownloadService click(int button) {
		Robolectric.buildActivity(MapDownloadDialog.class).setup().get().findViewById(button).performClick();
		// startCommand delivers the intent with start id 1, as a real startService would.
		return Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
	}

	String text(Notification notice) {
		// Inflates the notice's custom view into a throwaway parent to read its status text.
		return ((TextView) notice.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.status_text)).getText().toString();
	}

	/** The map's body is read from the given stream, as a network would deliver it. */
	static void bodyFrom(InputStream body) {
		// Every request gets this cached response, so the connection reads the given stream as the
		// body instead of the server's reply.
		ResponseCache.setDefault(new ResponseCache() {
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				return new CacheResponse() {
					public Map<String, List<String>> getHeaders() { return new HashMap<String, List<String>>(); }
					public InputStream getBody() { return body; }
				};
			}
			// Returning null stores nothing, so later requests see only the body set above.
			public CacheRequest put(URI uri, URLConnection connection) { return null; }
		});
	}

	@Test
	public void downloadEndsInTheFinishedNoticeWhichOpensTheMap() throws Exception {
		DownloadService service = click(R.id.downloadButton);
		// The finishing toast is the sign that the background transfer is over.
		await(() -> ShadowToast.shownToastCount() > 0);
		assertTrue(DownloadService.killService);
		assertArrayEquals(map, Files.readAllBytes(mapFile.toPath()));
		Notification finished = shadowOf(service).getLastForegroundNotification();
		assertEquals("Download is finished, click here", text(finished));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("map has finished downloading"));

		// The finished notice carries killservice, so opening the map also stops the service, as
		// the stopped-service check below confirms.
		Intent open = shadowOf(finished.contentIntent).getSavedIntent();
		assertTrue(open.getBooleanExtra("killservice", false));
		assertEquals("saudi_arabia.map: whole map", MapTest.showMap(open.setClass(app, MapScreenPortrait.class)));
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void downloadResumesAPartialFileAndStartOverReplacesIt() throws Exception {
		// A zero-filled file of 1,000,000 bytes acts as a partial download. Resuming fetches only
		// the rest, so the first 1,000,000 bytes stay zero while the remainder matches the map.
		Files.write(mapFile.toPath(), new byte[1000000]);
		click(R.id.downloadButton);
		await(() -> DownloadService.killService);
		byte[] resumed = map.clone();
		Arrays.fill(resumed, 0, 1000000, (byte) 0);
		assertArrayEquals(resumed, Files.readAllBytes(mapFile.toPath()));

		// Start over discards the partial file, so afterwards the file equals the map byte for
		// byte.
		click(R.id.startOverButton);
		await(() -> DownloadService.killService);
		assertArrayEquals(map, Files.readAllBytes(mapFile.toPath()));
	}

	@Test
	public void pauseKeepsThePartialFile() throws Exception {
		CountDownLatch reading = new CountDownLatch(1);
		CountDownLatch paused = new CountDownLatch(1);
		// Each read reports len bytes without filling them. The tenth read signals the test and
		// then blocks until the pause click, so the pause lands in the middle of the transfer.
		bodyFrom(new InputStream() {
			int reads;
			public int read() { return 0; }
			public int read(byte[] b, int off, int len) {
				if (++reads == 10) {
					reading.countDown();
					try { paused.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
				}
				return len;
			}
		});
		click(R.id.downloadButton);
		assertTrue(reading.await(10, TimeUnit.SECONDS));
		// A new dialog sees downloadIsOn as true and labels the button Pause; clicking it only
		// clears the flag.
		Robolectric.buildActivity(MapDownloadDialog.class).setup().get().findViewById(R.id.downloadButton).performClick();
		paused.countDown();
		// The test waits until the service has removed notice 2, its download notice.
		await(() -> notices.getNotification(2) == null);
		// 10 * 1024 assumes the service asks for 1024 bytes per read. The tenth read returns after
		// the pause, its bytes are written, and no further read follows.
		assertEquals(10 * 1024, mapFile.length());
		assertTrue(!DownloadService.killService && !DownloadService.downloadIsOn);
	}

	@Test
	public void aTimeOutGivesThePausedNotice() throws Exception {
		bodyFrom(new InputStream() {
			// Every read throws a timeout, which the service reports as a pause rather than a
			// failure.
			public int read() throws SocketException { throw new SocketException("Connection timed out"); }
		});
		click(R.id.downloadButton);
		await(() -> notices.getNotification(2) != null && text(notices.getNotification(2)).equals("Download is paused."));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("map download has stopped"));
		Notification paused = notices.getNotification(2);
		// The paused notice opens the download dialog, from which the download can be resumed.
		assertEquals(MapDownloadDialog.class.getName(), shadowOf(paused.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void noConnectionOrTooLittleSpaceStopTheDownload() throws Exception {
		// Free space far below the map size makes the service refuse before writing, so the file
		// stays empty.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
		click(R.id.downloadButton);
		await(() -> notices.size() > 0);
		assertEquals("Not enough space", notices.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(0, mapFile.length());

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marking both WiFi and mobile as disconnected gives the no-connection toast, and the
		// service stops itself.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
			shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
		DownloadService service = click(R.id.downloadButton);
		await(() -> shadowOf(service).isStoppedBySelf());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There is no internet connection"));

		// With the mobile entry removed and WiFi still disconnected, the service also stops
		// itself.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		DownloadService wifiOnly = click(R.id.downloadButton);
		await(() -> shadowOf(wifiOnly).isStoppedBySelf());
	}

	@Test
	public void aChangeToAMobileNetworkGivesTheNoWifiNotice() throws Exception {
		// Creating the service sets the application's service state, which NetworkStateReceiver
		// needs before it forwards anything.
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper delivers the broadcast to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		Intent change = shadowOf(app).getNextStartedService();
		assertEquals(ConnectivityManager.TYPE_MOBILE, change.getIntExtra("networkType", -1));
		// The forwarded intent is handed to the service by hand, with start id 2.
		service.onStartCommand(change, 0, 2);
		await(() -> notices.size() > 0);
		Notification noWifi = notices.getAllNotifications().get(0);
		assertEquals("Click for download options please", noWifi.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(MapDownloadDialog.class.getName(), shadowOf(noWifi.contentIntent).getSavedIntent().getComponent().getClassName());

		// Destroying the service clears that state, so the receiver returns early and no start is
		// recorded.
		service.onDestroy();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
