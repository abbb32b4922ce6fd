/*
 * Finds every start of a pattern in a text by bit-parallel backward matching. A table of
 * per-character masks is built once. Each window is then read from right to left while a 64-bit
 * state keeps the pattern factors that are still possible. The window moves on by the distance to
 * the last pattern prefix seen.
 */
package com.fensavo.TravelSaudiArabiaAppFree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Backward nondeterministic DAWG matching with a 64-bit mask: the window is read from its end,
 * and the bits of D are the pattern's factors that still match what was read.
 */
public class BNDM {

	/** Start index of every occurrence of pattern in text, in order; none for a pattern over 64 chars. */
	public static List<Integer> findAll(String pattern, String text) {
		List<Integer> found = new ArrayList<Integer>();
		int m = pattern.length();
		if (m == 0 || m > 64)
			return found;
		// B[c] has bit m-1-i set for each position i where c stands in the pattern
		HashMap<Character, Long> masks = new HashMap<Character, Long>();
		for (int i = 0; i < m; i++) {
			Long mask = masks.get(pattern.charAt(i));
			masks.put(pattern.charAt(i), (mask == null ? 0L : mask) | (1L << (m - 1 - i)));
		}
		long high = 1L << (m - 1);
		int pos = 0;
		while (pos <= text.length() - m) {
			int j = m;
			int last = m;
			long d = -1L;
			while (d != 0) {
				Long mask = masks.get(text.charAt(pos + j - 1));
				d &= mask == null ? 0L : mask;
				j--;
				if ((d & high) != 0) {
					// a prefix of the pattern ends here: the whole pattern when the window is read
					if (j > 0)
						last = j;
					else {
						found.add(pos);
						break;
					}
				}
				d <<= 1;
			}
			// For "aba" in "abababa", the first character read is 'a', a prefix, so last becomes
			// 2. After reporting 0 the window moves to 2, and the overlapping match there is
			// found.
			pos += last;
		}
		return found;
	}
}
