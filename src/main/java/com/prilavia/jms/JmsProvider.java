package com.prilavia.jms;

import com.prilavia.event.IEventHandler;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessagingProvider;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.impl.MessagingProviderBase;

import java.util.Properties;

/**
 * Messaging provider whose bindings are JmsMessageBusBinding instances.
 */
public class JmsProvider extends MessagingProviderBase {
	/**
	 * Constructor
	 * 
	 * @param properties
	 */
	public JmsProvider(String messagingProviderName, Properties properties) {
		super(null, messagingProviderName, properties);
	}

	/**
	 * Creates (but not opens) a Jms MessageBusBinding.
	 */
	@Override
	public final MessageBusBinding doCreateBinding(String userName, MessageBusDescriptor descriptor,
			IEventHandler eventHandler) throws SmaException {
		// The binding is only constructed here; opening it is left to the caller.
		return new JmsMessageBusBinding(userName, descriptor, eventHandler);
	}

	/**
	 * Creates a Jms MessagingProvider
	 * 
	 * @param messagingProviderName the name of the provider
	 * @param props                 the properties to configure the provider
	 * @return the MessagingProvider
	 * @throws SmaException if an error occurs
	 */
	public static final MessagingProvider create(String messagingProviderName, Properties props) throws SmaException {
		// Static factory; it does the same as calling the constructor.
		return new JmsProvider(messagingProviderName, props);
	}
}
