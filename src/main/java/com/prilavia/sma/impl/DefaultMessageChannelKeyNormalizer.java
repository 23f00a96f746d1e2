package com.prilavia.sma.impl;

/**
 * Normalizer whose levels are separated by '/' and hold only letters, digits, '_' and '-': any
 * other character of a level is replaced with '_'.
 */
public class DefaultMessageChannelKeyNormalizer implements MessageChannelKeyNormalizer {
	public char getHierarchicalKeyDelimiter() {
		return '/';
	}

	public String cleanFilterLevel(final String level) {
		// \p{L} and \p{N} are Unicode classes, so "é" is kept. "a.b c" becomes "a_b_c", and an
		// empty level stays empty.
		return level.replaceAll("[^\\p{L}\\p{N}_-]", "_");
	}
}
