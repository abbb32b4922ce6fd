package com.fensavo.TravelSaudiArabiaAppFree;

/**
 * Same screen as MapScreen under its own class name.
 */
public class MapScreenPortrait extends MapScreen{
	
}
