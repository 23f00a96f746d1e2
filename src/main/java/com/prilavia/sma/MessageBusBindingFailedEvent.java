/*
 * Holds the failed binding and its cause; MessageBusBindingBase.onFail builds it and hands it to
 * the binding's event handler.
 */
package com.prilavia.sma;

/**
 * Reports that a binding failed asynchronously.
 */
public final class MessageBusBindingFailedEvent {
	private final MessageBusBinding binding;
	private final Exception cause;

	public MessageBusBindingFailedEvent(MessageBusBinding binding, Exception cause) {
		this.binding = binding;
		this.cause = cause;
	}

	public MessageBusBinding getBinding() {
		return binding;
	}

	public Exception getCause() {
		return cause;
	}
}
