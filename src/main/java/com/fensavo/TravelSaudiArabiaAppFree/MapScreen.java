/*
 * Records in myApplication where the map was opened from. It then checks that the map file on
 * external storage has reached the expected size from myApplication; otherwise it opens
 * MapDownloadDialog and finishes. With a full file it builds a MapView on it and centres it by
 * type. For "nearby" that is the last GPS fix, else the last network fix, else a toast. For other
 * types it uses the "coords" extra, or no centre at all.
 */
package com.fensavo.TravelSaudiArabiaAppFree;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.fensavo.TravelSaudiArabiaAppFree.MapClasses.MapDownloadDialog;

import java.io.File;

import offlinemap.MapView;

/**
 * Shows the offline map: "map" centres on the page's place (the "coords" extra) or shows the
 * whole map, "nearby" centres on the device's last known position. Without the whole map file
 * it opens the download dialog instead.
 */
public class MapScreen extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		String type = extras.getString("type");
		// the finished download's notice opens the map, and the service is no longer needed
		if (extras.getBoolean("killservice", false))
			stopService(new Intent(this, DownloadService.class));
		// TravelApp keeps its page's scroll position when it comes back from the map
		((myApplication) getApplication()).setFromLocation(type);

		// the file that DownloadService writes
		File mapFile = new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + getPackageName(), myApplication.filename + ".map");
		// A file shortened by a paused download and a missing file, whose length is 0, both lead
		// to the download dialog instead of the map.
		if (mapFile.length() < ((myApplication) getApplication()).getMapFileSize()) {
			startActivity(new Intent(this, MapDownloadDialog.class));
			finish();
			return;
		}

		MapView mapView = new MapView(this);
		mapView.setMapFile(mapFile);
		if ("nearby".equals(type)) {
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			// The network fix is only a fallback for when GPS has none.
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null)
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null)
				mapView.setCenter(location.getLatitude(), location.getLongitude(), "You are here");
			else
				Toast.makeText(this, "Your position is not known yet", Toast.LENGTH_LONG).show();
		} else {
			// "LAT,LON" from the page; a page without a place shows the whole map
			String coords = extras.getString("coords");
			if (coords != null && coords.contains(",")) {
				String[] latLon = coords.split(",");
				// "21.42,39.82" centres at latitude 21.42 and longitude 39.82, labelled with the
				// "id" extra; anything after a second comma is ignored.
				mapView.setCenter(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]), extras.getString("id"));
			}
		}
		setContentView(mapView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered so that myApplication.killApp can finish the map screen.
		myApplication.allInstances.add(this);
	}
}
