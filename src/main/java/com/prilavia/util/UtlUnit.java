package com.prilavia.util;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsing of values with units.
 */
public final class UtlUnit {
	/**
	 * Only unsigned whole numbers are accepted, with optional whitespace before the unit. "m"
	 * means minutes, not milliseconds.
	 */
	private static final Pattern DURATION = Pattern.compile("(\\d+)\\s*(ms|s|m|h)?");

	private UtlUnit() {
	}

	/**
	 * Parses a duration: a number with an optional 'ms', 's', 'm' or 'h' suffix; a bare number is
	 * in defaultUnit.
	 *
	 * @return the duration in targetUnit
	 */
	public static long parseDuration(String value, TimeUnit defaultUnit, TimeUnit targetUnit) {
		// matches() requires the whole trimmed string to fit; a null value throws
		// NullPointerException.
		Matcher matcher = DURATION.matcher(value.trim());
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Invalid duration '" + value + "'");
		}
		TimeUnit unit = defaultUnit;
		if (matcher.group(2) != null) {
			switch (matcher.group(2)) {
			case "ms": unit = TimeUnit.MILLISECONDS; break;
			case "s": unit = TimeUnit.SECONDS; break;
			case "m": unit = TimeUnit.MINUTES; break;
			// Only "h" is left here.
			default: unit = TimeUnit.HOURS;
			}
		}
		// convert truncates and saturates at Long.MAX_VALUE; "1500ms" into SECONDS gives 1.
		return targetUnit.convert(Long.parseLong(matcher.group(1)), unit);
	}
}
