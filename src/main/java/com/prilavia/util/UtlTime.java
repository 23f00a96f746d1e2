package com.prilavia.util;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * Time helpers.
 */
public final class UtlTime {
	private UtlTime() {
	}

	/**
	 * Returns the wall-clock time in microseconds since the epoch.
	 */
	public static long now() {
		// The last digits are zero when the platform clock is only millisecond-precise.
		return ChronoUnit.MICROS.between(Instant.EPOCH, Instant.now());
	}
}
