package com.prilavia.sma;

import com.prilavia.lang.XString;

/**
 * A binding to one message bus.
 */
public interface MessageBusBinding {
	/**
	 * Transport header that carries the channel a message was sent on when it is received on the
	 * catch-all channel.
	 */
	XString TRANSPORT_HEADER_RECEIVED_CHANNEL = XString.create("ReceivedChannel");

	/**
	 * Called before start().
	 */
	void open() throws SmaException;

	void start() throws SmaException;

	/**
	 * Returns the binding's channel for the descriptor, creating it on first use.
	 */
	MessageChannel getMessageChannel(MessageChannelDescriptor descriptor) throws SmaException;

	/**
	 * The binding's own acknowledger calls this after each ack when its acks require a flush.
	 */
	void flush() throws SmaException;

	/**
	 * Whether the binding can fail asynchronously and report a MessageBusBindingFailedEvent.
	 */
	boolean canFail();

	void close() throws SmaException;
}
