/*
 * Writes the default page into the starting intent before super.onCreate, so the parent reads it
 * exactly as if the caller had sent it; a url already given is kept.
 */
package com.fensavo.TravelSaudiArabiaAppFree;

import android.os.Bundle;

/**
 * The A-Z index: TravelApp showing indexAZoverall.htm when its start gives no page.
 */
public class IndexScreen extends TravelApp {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (getIntent().getStringExtra("url") == null)
			getIntent().putExtra("url", "indexAZoverall.htm");
		super.onCreate(savedInstanceState);
	}
}
