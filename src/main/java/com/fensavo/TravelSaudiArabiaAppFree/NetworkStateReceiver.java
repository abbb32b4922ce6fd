/*
 * Forwards each connectivity broadcast to DownloadService as a start intent carrying the network's
 * state and type. It does so only while a network is active and myApplication reports the service
 * as running.
 */
package com.fensavo.TravelSaudiArabiaAppFree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells a running DownloadService of each change of the network, so that it can warn when
 * the download goes on without WiFi.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info == null || !((myApplication) context.getApplicationContext()).getServiceState())
			return;
		Intent service = new Intent(context, DownloadService.class);
		service.putExtra("networkStateBool", true);
		// The state goes as its enum ordinal, so the receiving side must map it back in the same
		// NetworkInfo.State order.
		service.putExtra("networkState", info.getState().ordinal());
		service.putExtra("networkType", info.getType());
		context.startService(service);
	}
}
