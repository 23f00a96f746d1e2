package com.prilavia.sma;

/**
 * Reports that a sent message is stable (status null) or failed (status is the reason).
 */
public final class MessageStabilityEvent {
	private final MessageView message;
	/**
	 * Null means the message is stable; otherwise it holds the reason it is not.
	 */
	private final Exception status;

	public MessageStabilityEvent(MessageView message, Exception status) {
		this.message = message;
		this.status = status;
	}

	public MessageView getMessage() {
		return message;
	}

	public Exception getStatus() {
		return status;
	}
}
