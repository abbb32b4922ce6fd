package com.fensavo.TravelSaudiArabiaAppFree;

/**
 * Same screen as Favorites under its own class name.
 */
public class FavoritesPortrait extends Favorites{
	
}
