package com.prilavia.sma;

/**
 * A channel of a message bus binding.
 */
public interface MessageChannel {
	/**
	 * Quality of service of a channel.
	 */
	enum Qos {
		/**
		 * Only Guaranteed channels give received messages an acknowledger.
		 */
		BestEffort, Guaranteed
	}

	/**
	 * Subscribes to the channel, under each filter (or to the whole channel when none is given).
	 */
	void join(String... filters) throws SmaException;

	/**
	 * Ends the subscription; the channel stays open until close().
	 */
	void leave() throws SmaException;

	void send(MessageView message) throws SmaException;

	void close() throws SmaException;

	String getName();

	Qos getQos();
}
