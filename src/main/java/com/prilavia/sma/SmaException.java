package com.prilavia.sma;

/**
 * A messaging failure that may be recovered from, e.g. by retrying.
 */
public class SmaException extends RuntimeException {
	/**
	 * Unchecked, so callers are not forced to catch it even though methods declare it.
	 */
	private static final long serialVersionUID = 1L;

	public SmaException(String message) {
		super(message);
	}

	public SmaException(Throwable cause) {
		super(cause);
	}
}
