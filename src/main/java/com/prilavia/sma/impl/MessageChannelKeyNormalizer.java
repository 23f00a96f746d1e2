package com.prilavia.sma.impl;

/**
 * Turns the levels of a channel key filter into the form that a provider's topics use.
 */
public interface MessageChannelKeyNormalizer {
	/**
	 * Returns the character that separates the levels of a key.
	 */
	char getHierarchicalKeyDelimiter();

	/**
	 * Returns the level with the characters that the provider cannot take cleaned.
	 */
	String cleanFilterLevel(String level);
}
