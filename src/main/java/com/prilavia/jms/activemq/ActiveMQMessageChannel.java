/*
 * Maps slash-separated destination names to dotted ones, so "orders/eu/new" becomes
 * "orders.eu.new", matching the provider's '.' key delimiter.
 */
package com.prilavia.jms.activemq;

import com.prilavia.jms.JmsMessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.SmaException;

public class ActiveMQMessageChannel extends JmsMessageChannel {

	public ActiveMQMessageChannel(final MessageChannelDescriptor descriptor, final ActiveMQMessageBusBinding binding)
			throws SmaException {
		super(descriptor, binding);
	}

	@Override
	protected String normalizeDestination(final String destinationName) {
		return destinationName.replace('/', '.');
	}
}
