package com.prilavia.sma.impl;

import com.prilavia.event.IEventHandler;
import com.prilavia.lang.XString;
import com.prilavia.sma.InboundMessageHandlingFaultEvent;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusBindingFailedEvent;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.MessageMetadata;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.SmaException;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlProps;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the message bus bindings: runs the binding's lifecycle through its do... methods, keeps
 * its channels and reports its events to the event handler.
 * <p>
 * Settings read from the descriptor's provider config: topic_starts_with_channel (true),
 * set_key_on_receipt (false), enable_inbound_transport_headers (false), metadata_version (2) and
 * raw_mode (false).
 */
public abstract class MessageBusBindingBase implements MessageBusBinding {
	/**
	 * Id of a channel whose id is not resolved; a joined channel with it is the catch-all channel.
	 */
	public static final short CATCH_ALL_CHANNEL_ID = 32767;

	/**
	 * Acknowledges one received message.
	 */
	public static abstract class Acknowledger<T extends Acknowledger<T>> {
		/**
		 * Kept so that ack() can flush the binding that received the message.
		 */
		private final MessageBusBindingBase binding;

		protected Acknowledger(MessageBusBindingBase binding) {
			this.binding = binding;
		}

		protected abstract void doAck();

		protected abstract void doReset();

		/**
		 * Acknowledges the message, then flushes the binding if its acks require a flush.
		 */
		public final void ack() {
			// The ack comes first, so the flush carries it.
			doAck();
			if (binding.doAcksRequireFlush()) {
				binding.flush();
			}
		}
	}

	protected final Tracer tracer;
	protected final String tracePrefix;
	protected final MessageBusDescriptor descriptor;
	protected final String userName;
	protected MessageLatencyManager latencyManager;
	/**
	 * Package-private and set from outside. It must be set before getMessageChannel, which reads
	 * it.
	 */
	MessagingProviderBase provider;
	private final IEventHandler eventHandler;
	/**
	 * Keyed by channel name and concurrent, because inbound dispatch reads it while channels are
	 * added and removed.
	 */
	private final Map<String, MessageChannelBase> channels = new ConcurrentHashMap<>();
	private final boolean topicStartsWithChannel;
	private final boolean setKeyOnReceipt;
	private final boolean enableInboundTransportHeaders;
	private final int metadataVersion;
	private final boolean rawMode;

	protected MessageBusBindingBase(Tracer tracer, String userName, MessageBusDescriptor descriptor,
			IEventHandler eventHandler) {
		// A null tracer falls back to Tracer.DEFAULT.
		this.tracer = tracer != null ? tracer : Tracer.DEFAULT;
		// For bus "example" and user "u", the prefix is "[example/u] ".
		this.tracePrefix = "[" + descriptor.getName() + "/" + userName + "] ";
		this.descriptor = descriptor;
		this.userName = userName;
		this.eventHandler = eventHandler;
		Properties config = descriptor.getProviderConfig();
		// All settings are read once here, with the defaults shown. Later changes to the config
		// are ignored.
		topicStartsWithChannel = UtlProps.getValue(config, "topic_starts_with_channel", true);
		setKeyOnReceipt = UtlProps.getValue(config, "set_key_on_receipt", false);
		enableInboundTransportHeaders = UtlProps.getValue(config, "enable_inbound_transport_headers", false);
		metadataVersion = UtlProps.getValue(config, "metadata_version", 2);
		rawMode = UtlProps.getValue(config, "raw_mode", false);
	}

	protected abstract void doOpen() throws SmaException;

	protected abstract void doStart() throws SmaException;

	protected abstract MessageChannel doGetMessageChannel(MessageChannelDescriptor descriptor) throws SmaException;

	protected abstract void doFlush() throws SmaException;

	protected abstract boolean doCanFail();

	protected abstract boolean doAcksRequireFlush();

	protected abstract void doClose() throws SmaException;

	@Override
	public final void open() throws SmaException {
		// The manager exists only if capture was on at open. onMessage checks the flag again for
		// each message.
		if (MessageLatencyManager.captureMsgLatencyStats) {
			latencyManager = new MessageLatencyManager();
		}
		doOpen();
	}

	@Override
	public final void start() throws SmaException {
		doStart();
	}

	@Override
	public final MessageChannel getMessageChannel(MessageChannelDescriptor descriptor) throws SmaException {
		// Lookup is by name only: a second descriptor with the same name but another id or QoS
		// gets the first channel.
		MessageChannelBase channel = channels.get(descriptor.getName());
		if (channel == null) {
			// Subclasses must return a MessageChannelBase, or this cast throws.
			channel = (MessageChannelBase) doGetMessageChannel(descriptor);
			// The normalizer is set before the channel is stored, so join() always finds it.
			channel.normalizer = provider.createMessageChannelKeyNormalizer(descriptor);
			channels.put(descriptor.getName(), channel);
		}
		return channel;
	}

	@Override
	public final void flush() throws SmaException {
		doFlush();
	}

	@Override
	public final boolean canFail() {
		return doCanFail();
	}

	/**
	 * Closes the binding; its channels are forgotten, so a later open starts with new ones.
	 */
	@Override
	public final void close() throws SmaException {
		// Channels are cleared after doClose, whether or not they were closed one by one. The
		// latency report is logged last.
		doClose();
		channels.clear();
		if (latencyManager != null) {
			tracer.log(tracePrefix + latencyManager, Tracer.Level.INFO);
		}
	}

	/**
	 * Returns the bus name.
	 */
	public final String getName() {
		return descriptor.getName();
	}

	public final String getUserName() {
		return userName;
	}

	public final boolean topicStartsWithChannel() {
		return topicStartsWithChannel;
	}

	public final boolean isSetKeyOnReceipt() {
		return setKeyOnReceipt;
	}

	public final boolean isEnableInboundTransportHeaders() {
		return enableInboundTransportHeaders;
	}

	public final int getMetadataVersion() {
		return metadataVersion;
	}

	public final boolean rawMode() {
		return rawMode;
	}

	/**
	 * Returns the joined channel of the given name (of the given id when the name is empty), else
	 * the catch-all channel (null if there is none).
	 */
	protected final MessageChannel findMessageChannelForInboundMessageDispatch(XString name, short id) {
		// A null, text-less or empty name means the message is matched by id.
		boolean byId = name == null || name.isNull() || name.length() == 0;
		for (MessageChannelBase channel : channels.values()) {
			// Only joined channels match, and the first match wins. ConcurrentHashMap iteration
			// order is unspecified.
			if (channel.joined && (byId ? channel.getId() == id : channel.getName().equals(name.toString()))) {
				return channel;
			}
		}
		// With no match, falls back to the catch-all channel. That can be null, so callers must
		// handle it.
		return getCatchAllChannel();
	}

	/**
	 * Returns the joined channel whose id is 32767, or null.
	 */
	protected final MessageChannel getCatchAllChannel() {
		for (MessageChannelBase channel : channels.values()) {
			// Only a joined channel counts; a catch-all that was left or closed is not returned.
			if (channel.joined && channel.getId() == CATCH_ALL_CHANNEL_ID) {
				return channel;
			}
		}
		return null;
	}

	/**
	 * Reports an asynchronous failure of the binding.
	 */
	protected final void onFail(Exception cause) {
		dispatchEvent(new MessageBusBindingFailedEvent(this, cause));
	}

	/**
	 * Reports a received message that could not be dispatched.
	 */
	protected final void onInboundMessageHandlingFault(String messageId, String destination, MessageMetadata metadata,
			Object message, MessageView view, byte[] payload, Acknowledger<?> acknowledger, Exception cause) {
		// Logs at WARNING before the event reaches the handler.
		tracer.log(tracePrefix + "Inbound message '" + messageId + "' on '" + destination + "' not handled [" + cause
				+ "]", Tracer.Level.WARNING);
		// metadata, message and view are not passed on; the event carries only the id,
		// destination, payload, cause and acknowledger.
		dispatchEvent(new InboundMessageHandlingFaultEvent(messageId, destination, payload, cause, acknowledger));
	}

	final void dispatchEvent(Object event) {
		// Runs on the calling thread; an exception thrown by the handler propagates to that
		// caller.
		eventHandler.onEvent(event);
	}

	final void onChannelClosed(MessageChannelBase channel) {
		// Removes the entry only while it still maps to this instance, so a stale channel's close
		// cannot drop a newer one of the same name.
		channels.remove(channel.getName(), channel);
	}
}
