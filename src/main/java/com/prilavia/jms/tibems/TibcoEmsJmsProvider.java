package com.prilavia.jms.tibems;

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
 * Tibco EMS jms provider impl
 */
public class TibcoEmsJmsProvider extends MessagingProviderBase {

	/**
	 * Normalizes channel keys for EMS, where topic levels are separated by '.' rather than '/'.
	 */
	private static class TibcoEmsJmsKeyNormalizer extends DefaultMessageChannelKeyNormalizer {
		public final char getHierarchicalKeyDelimiter() {
			return '.';
		}

		/**
		 * ">" and "*" are passed through untouched so filters keep their multi-level and
		 * single-level wildcard meaning; any other level gets the default cleaning.
		 */
		@Override
		public final String cleanFilterLevel(final String level) {
			// keep EMS wildcards as they are
			if (level.equals(">")) return level;
			if (level.equals("*")) return level;
			return super.cleanFilterLevel(level);
		}
	}

	/**
	 * One stateless normalizer shared by every channel of every EMS provider instance.
	 */
	private final static TibcoEmsJmsKeyNormalizer keyNormalizer = new TibcoEmsJmsKeyNormalizer();

	/**
	 * Creates an instance of TibcoEmsJmsProvider.
	 * 
	 * @param id
	 *            The provider's name.
	 * @param config
	 *            The provider's configuration.
	 */
	public TibcoEmsJmsProvider(final String id, final Properties config) {
		// No parent is passed; the provider is identified only by id and config.
		super(null, id, config);
	}

	public final MessageBusBinding doCreateBinding(final String userName, final MessageBusDescriptor descriptor, final IEventHandler eventHandler) throws SmaException {
		return new TibcoEmsMessageBusBinding(userName, descriptor, eventHandler);
	}

	/**
	 * Ignores the descriptor: all channels use the same '.'-delimited rules.
	 */
	public final MessageChannelKeyNormalizer createMessageChannelKeyNormalizer(final MessageChannelDescriptor descriptor) {
		return keyNormalizer;
	}

	/**
	 * Creates a Tibco EMS provider.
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
		return new TibcoEmsJmsProvider(id, config);
	}
}
