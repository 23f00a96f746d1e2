package com.prilavia.util;

import java.util.Properties;

/**
 * Typed reads of configuration properties.
 */
public final class UtlProps {
	private UtlProps() {
	}

	/**
	 * Returns the property's value, or the default when it is not set.
	 */
	public static String getValue(Properties props, String name, String defaultValue) {
		return props.getProperty(name, defaultValue);
	}

	/**
	 * Returns the property's value as an int, or the default when it is not set.
	 */
	public static int getValue(Properties props, String name, int defaultValue) {
		String value = props.getProperty(name);
		// The value is trimmed. A set but empty or non-numeric value throws NumberFormatException
		// instead of giving the default.
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	/**
	 * Returns the property's value as a boolean, or the default when it is not set.
	 */
	public static boolean getValue(Properties props, String name, boolean defaultValue) {
		String value = props.getProperty(name);
		// Anything but "true" in any case gives false, not the default; "yes" gives false.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
