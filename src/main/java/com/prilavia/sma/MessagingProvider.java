package com.prilavia.sma;

import com.prilavia.event.IEventHandler;

/**
 * A messaging provider: creates bindings to its message buses.
 */
public interface MessagingProvider {
	/**
	 * Creates (but does not open) a binding to the described bus.
	 *
	 * @param userName     the user on whose behalf the binding connects
	 * @param descriptor   the bus descriptor
	 * @param eventHandler receives every event of the binding
	 */
	MessageBusBinding createBinding(String userName, MessageBusDescriptor descriptor, IEventHandler eventHandler)
			throws SmaException;
}
