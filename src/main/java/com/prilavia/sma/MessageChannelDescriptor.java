package com.prilavia.sma;

/**
 * Describes a channel: its name, id and quality of service. Id 32767 marks a channel whose id is
 * not resolved; a joined channel with that id is the bus's catch-all channel.
 */
public final class MessageChannelDescriptor {
	private final String name;
	/**
	 * 32767 (Short.MAX_VALUE) marks an unresolved id. A joined channel with that id is the
	 * catch-all.
	 */
	private final short id;
	private final MessageChannel.Qos qos;

	public MessageChannelDescriptor(String name, short id, MessageChannel.Qos qos) {
		this.name = name;
		this.id = id;
		this.qos = qos;
	}

	public String getName() {
		return name;
	}

	public short getId() {
		return id;
	}

	public MessageChannel.Qos getChannelQos() {
		return qos;
	}
}
