package com.prilavia.jms.activemq;

import com.prilavia.event.IEventHandler;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessagingProvider;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.impl.DefaultMessageChannelKeyNormalizer;
import com.prilavia.sma.impl.MessageChannelKeyNormalizer;
import com.prilavia.sma.impl.MessagingProviderBase;

import java.util.Properties;

/**
 * ActiveMQ jms provider impl
 */
public class ActiveMQJmsProvider extends MessagingProviderBase {

	/**
	 * Normalizes channel keys for ActiveMQ, where topic levels are separated by '.' rather than
	 * '/'.
	 */
	private static class ActiveMQJmsKeyNormalizer extends DefaultMessageChannelKeyNormalizer {
		public final char getHierarchicalKeyDelimiter() {
			return '.';
		}

		/**
		 * ">" and "*" are passed through untouched so filters keep their multi-level and
		 * single-level wildcard meaning; any other level gets the default cleaning.
		 */
		@Override
		public final String cleanFilterLevel(final String level) {
			// keep ActiveMQ wildcards as they are
			if (level.equals(">")) return level;
			if (level.equals("*")) return level;
			return super.cleanFilterLevel(level);
		}
	}

	/**
	 * One stateless normalizer shared by every channel of every ActiveMQ provider instance.
	 */
	final static MessageChannelKeyNormalizer KEY_NORMALIZER = new ActiveMQJmsKeyNormalizer();

	/**
	 * Creates an instance of ActiveMQJmsProvider.
	 * 
	 * @param id
	 *            The provider's name.
	 * @param config
	 *            The provider's configuration.
	 */
	public ActiveMQJmsProvider(final String id, final Properties config) {
		// No parent is passed; the provider is identified only by id and config.
		super(null, id, config);
	}

	public final MessageBusBinding doCreateBinding(final String userName, final MessageBusDescriptor descriptor, final IEventHandler eventHandler) throws SmaException {
		return new ActiveMQMessageBusBinding(userName, descriptor, eventHandler);
	}

	/**
	 * Ignores the descriptor: all channels use the same '.'-delimited rules.
	 */
	public final MessageChannelKeyNormalizer createMessageChannelKeyNormalizer(final MessageChannelDescriptor descriptor) {
		return KEY_NORMALIZER;
	}

	/**
	 * Creates an ActiveMQ provider.
	 * 
	 * @param id
	 *            The provider's name.
	 * @param config
	 *            The configuration
	 * @return The created provider.
	 * @throws SmaException
	 *             If an error occurs creating the provider.
	 */
	public final static MessagingProvider create(final String id, final Properties config) throws SmaException {
		// Static factory so the provider can be created by name from configuration.
		return new ActiveMQJmsProvider(id, config);
	}
}
