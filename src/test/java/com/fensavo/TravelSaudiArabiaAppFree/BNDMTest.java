/*
 * Checks BNDM.findAll on overlapping matches, a match after a near miss, a text shorter than the
 * pattern, and the 64-character limit set by its bit mask.
 */
package com.fensavo.TravelSaudiArabiaAppFree;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class BNDMTest {

	@Test
	public void findsEveryOccurrenceInOrderOverlapsIncluded() {
		assertEquals(List.of(0, 2, 4, 9), BNDM.findAll("aba", "abababa aaba"));
		assertEquals(List.of(19), BNDM.findAll("<a name=\"see\"", "<p>x</p><a name=\"s\"<a name=\"see\"></a>"));
		assertEquals(List.of(), BNDM.findAll("abc", "ab"));
	}

	@Test
	public void aPatternOf64CharsIsFoundAndALongerOneGivesNothing() {
		String p64 = "x".repeat(63) + "y";
		assertEquals(List.of(1), BNDM.findAll(p64, "x" + p64 + "x"));
		// 65 characters: the length check returns the empty list before any scan.
		assertEquals(List.of(), BNDM.findAll(p64 + "z", "x" + p64 + "zx"));
	}
}
