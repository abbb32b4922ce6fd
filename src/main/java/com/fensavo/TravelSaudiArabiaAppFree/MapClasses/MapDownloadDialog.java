/*
 * Reads the expected map size from myApplication and the static DownloadService.downloadIsOn flag
 * to label the buttons. Each click then either starts DownloadService with a download request or
 * clears that flag, and the dialog closes itself. Pausing sends no intent: only the shared static
 * flag changes, and the running service has to notice it.
 */
package com.fensavo.TravelSaudiArabiaAppFree.MapClasses;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fensavo.TravelSaudiArabiaAppFree.DownloadService;
import com.fensavo.TravelSaudiArabiaAppFree.R;
import com.fensavo.TravelSaudiArabiaAppFree.myApplication;

/**
 * Offers the map download: Download (a partial file is continued), Start over and Cancel; while
 * a download runs, Pause (the partial file is kept) and Close.
 */
public class MapDownloadDialog extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_download);
		setTitle("Map download");

		long size = ((myApplication) getApplication()).getMapFileSize();
		((TextView) findViewById(R.id.downloadText)).setText("The map must be downloaded before it can be shown: "
				+ size / (1024 * 1024) + " MB, best over WiFi.");
		if (DownloadService.downloadIsOn) {
			((Button) findViewById(R.id.downloadButton)).setText("Pause");
			// While a download runs, only Pause and Close are offered.
			findViewById(R.id.startOverButton).setVisibility(View.GONE);
			((Button) findViewById(R.id.cancelButton)).setText("Close");
		} else {
			((Button) findViewById(R.id.downloadButton)).setText("Download");
			((Button) findViewById(R.id.cancelButton)).setText("Cancel");
		}
		findViewById(R.id.downloadButton).setOnClickListener(mListener);
		findViewById(R.id.startOverButton).setOnClickListener(mListener);
		findViewById(R.id.cancelButton).setOnClickListener(mListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered so that myApplication.killApp can finish this dialog too.
		myApplication.allInstances.add(this);
	}

	private View.OnClickListener mListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.downloadButton) {
				if (DownloadService.downloadIsOn)
					DownloadService.downloadIsOn = false;
				else
					startDownload(false);
			} else if (v.getId() == R.id.startOverButton)
				startDownload(true);
			// Every button, Cancel and Close included, ends the dialog after its action.
			finish();
		}
	};

	private void startDownload(boolean startFromScratch) {
		Intent intent = new Intent(this, DownloadService.class);
		intent.putExtra("downloadUrl", getString(R.string.map_download_url));
		intent.putExtra("fileName", myApplication.filename + ".map");
		// The expected size comes from the same resource that MapScreen compares the file length
		// against.
		intent.putExtra("actualFileSize", ((myApplication) getApplication()).getMapFileSize());
		// True only for Start over; false lets the service continue an existing partial file.
		intent.putExtra("startFromScratch", startFromScratch);
		// False marks this as a download request, unlike the network-change starts that
		// NetworkStateReceiver sends with true.
		intent.putExtra("networkStateBool", false);
		startService(intent);
	}
}
