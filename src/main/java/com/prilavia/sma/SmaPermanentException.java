package com.prilavia.sma;

/**
 * A messaging failure that retrying will not mend, e.g. a bad configuration.
 */
public class SmaPermanentException extends SmaException {
	/**
	 * Being a subclass, it is also caught by a catch of SmaException. Catch it first to tell the
	 * two apart.
	 */
	private static final long serialVersionUID = 1L;

	public SmaPermanentException(String message) {
		super(message);
	}

	public SmaPermanentException(Throwable cause) {
		super(cause);
	}
}
