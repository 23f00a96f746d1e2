package com.prilavia.trace;

/**
 * Writes trace lines at or above its level to System.err.
 */
public final class Tracer {
	/**
	 * Trace levels, lowest first.
	 */
	public enum Level {
		DEBUG, INFO, WARNING
	}

	/**
	 * The default tracer, whose level is read from the system property 'prilavia.trace' (INFO
	 * when unset).
	 */
	public static final Tracer DEFAULT = new Tracer(Level.valueOf(System.getProperty("prilavia.trace", "INFO")));

	private final Level level;

	/**
	 * True when debug lines are written; callers test it before building a debug line.
	 */
	public final boolean debug;

	public Tracer(Level level) {
		this.level = level;
		// Fixed at construction: only a DEBUG tracer has debug set.
		this.debug = level == Level.DEBUG;
	}

	/**
	 * Writes the message if its level is at or above this tracer's level.
	 */
	public void log(String message, Level level) {
		// Enum order decides, so a WARNING line passes every tracer and a DEBUG line passes only a
		// DEBUG tracer.
		if (level.compareTo(this.level) >= 0) {
			System.err.println("[" + level + "] " + message);
		}
	}
}
