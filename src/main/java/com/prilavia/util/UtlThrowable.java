package com.prilavia.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Throwable helpers.
 */
public final class UtlThrowable {
	private UtlThrowable() {
	}

	/**
	 * Returns the throwable's stack trace as a String.
	 */
	public static String prepareStackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		// The text includes causes and suppressed exceptions, each line ending in the platform
		// line separator.
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
