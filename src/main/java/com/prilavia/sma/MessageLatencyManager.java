package com.prilavia.sma;

/**
 * Collects the wire latency of the messages that a binding sends and receives.
 */
public final class MessageLatencyManager {
	/**
	 * When true, bindings stamp messages with their latency timestamps.
	 */
	public static volatile boolean captureMsgLatencyStats = false;

	public enum MessagingDirection {
		Inbound, Outbound
	}

	/**
	 * Indexed by MessagingDirection ordinal: 0 is Inbound, 1 is Outbound.
	 */
	private final long[] counts = new long[2];
	private final long[] totals = new long[2];

	/**
	 * Adds the message's wire latency (pre-wire to post-wire-send when outbound, pre-wire to
	 * post-wire when inbound), in microseconds.
	 */
	public synchronized void update(MessageView message, MessagingDirection direction) {
		// Outbound ends at post-wire-send, inbound ends at post-wire. Both are measured from
		// pre-wire.
		long postWire = direction == MessagingDirection.Outbound ? message.getPostWireSendTs() : message.getPostWireTs();
		counts[direction.ordinal()]++;
		// Example: preWire 100 and postWire 250 add 150 to the total.
		totals[direction.ordinal()] += postWire - message.getPreWireTs();
	}

	@Override
	public synchronized String toString() {
		StringBuilder report = new StringBuilder("latency");
		for (MessagingDirection direction : MessagingDirection.values()) {
			int i = direction.ordinal();
			report.append(' ').append(direction).append(": ").append(counts[i]).append(" messages, mean ")
					.append(counts[i] == 0 ? 0 : totals[i] / counts[i]).append("us");
		}
		return report.toString();
	}
}
