package com.fensavo.TravelSaudiArabiaAppFree;

/**
 * Same screen as IndexScreen under its own class name.
 */
public class IndexScreenPortrait extends IndexScreen{
	
}
