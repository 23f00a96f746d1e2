package com.prilavia.sma;

import com.prilavia.sma.impl.MessageBusBindingBase.Acknowledger;

/**
 * Reports a received message that could not be dispatched.
 */
public final class InboundMessageHandlingFaultEvent {
	private final String messageId;
	private final String destination;
	private final byte[] payload;
	private final Exception cause;
	/**
	 * Null when the message did not come on a Guaranteed channel; acknowledge() then does nothing.
	 */
	private final Acknowledger<?> acknowledger;

	public InboundMessageHandlingFaultEvent(String messageId, String destination, byte[] payload, Exception cause,
			Acknowledger<?> acknowledger) {
		this.messageId = messageId;
		this.destination = destination;
		this.payload = payload;
		this.cause = cause;
		this.acknowledger = acknowledger;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getDestination() {
		return destination;
	}

	/**
	 * Returns the array as held, not a copy.
	 */
	public byte[] getPayload() {
		return payload;
	}

	public Exception getCause() {
		return cause;
	}

	/**
	 * Acknowledges the message when it came on a Guaranteed channel; does nothing otherwise.
	 */
	public void acknowledge() {
		// Does nothing when there is no acknowledger, so calling it is always allowed.
		if (acknowledger != null) {
			acknowledger.ack();
		}
	}
}
