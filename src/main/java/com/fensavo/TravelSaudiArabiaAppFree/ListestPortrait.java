/*
 * Inherits all behavior from Listest unchanged, as a separately named activity.
 */
package com.fensavo.TravelSaudiArabiaAppFree;

public class ListestPortrait extends Listest{
	
}
