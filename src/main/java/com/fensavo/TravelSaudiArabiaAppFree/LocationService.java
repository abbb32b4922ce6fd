/*
 * Returns one plain Binder to every client; the binder carries no methods, so binding only keeps
 * the service running while clients are bound.
 */
package com.fensavo.TravelSaudiArabiaAppFree;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The service that Listest's and TravelApp's doBindService bind; it only hands out its binder.
 */
public class LocationService extends Service {
	private final IBinder mBinder = new Binder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
