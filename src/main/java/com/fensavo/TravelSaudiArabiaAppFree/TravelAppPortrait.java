package com.fensavo.TravelSaudiArabiaAppFree;

/**
 * Same screen as TravelApp under its own class name.
 */
public class TravelAppPortrait extends TravelApp{
	
}
