package com.prilavia.sma;

import java.util.Properties;

/**
 * Describes a message bus: its name, its provider config (the server's 'Address' among the
 * settings) and its channels.
 */
public final class MessageBusDescriptor {
	private final String name;
	private final Properties providerConfig;
	private final MessageChannelDescriptor[] channels;

	public MessageBusDescriptor(String name, Properties providerConfig, MessageChannelDescriptor... channels) {
		this.name = name;
		this.providerConfig = providerConfig;
		// The array is kept as given, not copied.
		this.channels = channels;
	}

	public String getName() {
		return name;
	}

	public Properties getProviderConfig() {
		// Returned as held. The binding base reads its settings from it once, in its constructor,
		// so later changes are not picked up.
		return providerConfig;
	}

	public MessageChannelDescriptor[] getChannels() {
		return channels;
	}
}
