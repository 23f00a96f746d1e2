package com.prilavia.sma.impl;

import com.prilavia.event.IEventHandler;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessagingProvider;
import com.prilavia.sma.SmaException;
import com.prilavia.trace.Tracer;

import java.util.Properties;

/**
 * Base of the messaging providers: creates their bindings and their channels' key normalizers.
 */
public abstract class MessagingProviderBase implements MessagingProvider {
	protected final Tracer tracer;
	protected final String name;
	protected final Properties properties;

	/**
	 * @param tracer     the tracer (null: the default tracer)
	 * @param name       the provider's name
	 * @param properties the provider's configuration
	 */
	protected MessagingProviderBase(Tracer tracer, String name, Properties properties) {
		// A null tracer falls back to Tracer.DEFAULT, so subclasses can use tracer without a null
		// check.
		this.tracer = tracer != null ? tracer : Tracer.DEFAULT;
		this.name = name;
		this.properties = properties;
	}

	/**
	 * Creates (but does not open) the provider's binding.
	 */
	protected abstract MessageBusBinding doCreateBinding(String userName, MessageBusDescriptor descriptor,
			IEventHandler eventHandler) throws SmaException;

	/**
	 * Returns the normalizer for the keys of the described channel.
	 */
	public MessageChannelKeyNormalizer createMessageChannelKeyNormalizer(MessageChannelDescriptor descriptor) {
		// The same normalizer serves every channel here; a provider whose topics need other
		// cleaning overrides this.
		return new DefaultMessageChannelKeyNormalizer();
	}

	@Override
	public final MessageBusBinding createBinding(String userName, MessageBusDescriptor descriptor,
			IEventHandler eventHandler) throws SmaException {
		// Every binding that doCreateBinding returns must extend MessageBusBindingBase, or the
		// cast below throws ClassCastException. The provider field is set only after
		// doCreateBinding returns, so it is still unset while the binding is being built.
		MessageBusBinding binding = doCreateBinding(userName, descriptor, eventHandler);
		((MessageBusBindingBase) binding).provider = this;
		return binding;
	}
}
