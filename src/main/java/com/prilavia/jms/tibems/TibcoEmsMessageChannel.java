/*
 * Maps slash-separated destination names to dotted ones, so "orders/eu/new" becomes
 * "orders.eu.new", matching the provider's '.' key delimiter.
 */
package com.prilavia.jms.tibems;

import com.prilavia.jms.JmsMessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.SmaException;

public class TibcoEmsMessageChannel extends JmsMessageChannel {

	public TibcoEmsMessageChannel(final MessageChannelDescriptor descriptor, final TibcoEmsMessageBusBinding binding)
			throws SmaException {
		super(descriptor, binding);
	}

	@Override
	protected String normalizeDestination(final String destinationName) {
		return destinationName.replace('/', '.');
	}
}
