package com.prilavia.lang;

import java.util.Objects;

/**
 * An immutable piece of text as carried on the wire; it may hold no text (null).
 */
public final class XString {
	/**
	 * May be null; length() then gives 0.
	 */
	private final String value;

	private XString(String value) {
		this.value = value;
	}

	/**
	 * Creates an XString holding the given text (which may be null).
	 */
	public static XString create(String value) {
		return new XString(value);
	}

	/**
	 * Returns true if this XString holds no text.
	 */
	public boolean isNull() {
		return value == null;
	}

	/**
	 * Returns the number of characters (0 when null).
	 */
	public int length() {
		return value == null ? 0 : value.length();
	}

	@Override
	public String toString() {
		// Returns null when no text is held, not the string "null".
		return value;
	}

	@Override
	public boolean equals(Object other) {
		// Two XStrings that both hold no text are equal.
		return other instanceof XString && Objects.equals(value, ((XString) other).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}
}
