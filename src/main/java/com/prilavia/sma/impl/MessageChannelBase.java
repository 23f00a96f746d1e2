package com.prilavia.sma.impl;

import com.prilavia.lang.XString;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.MessageStabilityEvent;
import com.prilavia.sma.MessageTransportHeaders;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.impl.MessageBusBindingBase.Acknowledger;
import com.prilavia.trace.Tracer;

/**
 * Base of the message channels: normalizes join filters, runs join, leave, send and close through
 * the do... methods, and hands received messages and stability to the binding's event handler.
 */
public abstract class MessageChannelBase implements MessageChannel {
	/**
	 * The channel's id and name as written on the wire.
	 */
	protected static final class WireInfo {
		private final short channelId;
		private final XString channelName;

		WireInfo(short channelId, XString channelName) {
			this.channelId = channelId;
			this.channelName = channelName;
		}

		public short getChannelId() {
			return channelId;
		}

		public XString getChannelNameAsRaw() {
			return channelName;
		}
	}

	protected final Tracer tracer;
	protected final String tracePrefix;
	protected final MessageChannelDescriptor descriptor;
	protected final WireInfo wireInfo;
	private final MessageBusBindingBase binding;
	/**
	 * Set by getMessageChannel after construction. A channel that did not come from it has no
	 * normalizer, and join() would throw.
	 */
	MessageChannelKeyNormalizer normalizer;
	/**
	 * Volatile because dispatch threads read it while join, leave and close change it.
	 */
	volatile boolean joined;

	protected MessageChannelBase(Tracer tracer, MessageChannelDescriptor descriptor, MessageBusBindingBase binding) {
		this.tracer = tracer != null ? tracer : Tracer.DEFAULT;
		this.tracePrefix = binding.tracePrefix + "[" + descriptor.getName() + "] ";
		this.descriptor = descriptor;
		this.wireInfo = new WireInfo(descriptor.getId(), XString.create(descriptor.getName()));
		this.binding = binding;
	}

	protected abstract void doJoin(String[] filters, int flags) throws SmaException;

	protected abstract void doLeave(int flags) throws SmaException;

	protected abstract boolean doSend(MessageView message, int flags) throws SmaException;

	protected abstract void doClose() throws SmaException;

	public final short getId() {
		return descriptor.getId();
	}

	@Override
	public final String getName() {
		return descriptor.getName();
	}

	@Override
	public final Qos getQos() {
		return descriptor.getChannelQos();
	}

	/**
	 * Joins the channel. Each filter's '/'-separated levels are cleaned by the normalizer and
	 * joined again with its delimiter.
	 */
	@Override
	public final void join(String... filters) throws SmaException {
		String[] normalized = null;
		// With null filters, null is passed to doJoin. A call of join() with no arguments passes
		// an empty array instead.
		if (filters != null) {
			normalized = new String[filters.length];
			for (int i = 0; i < filters.length; i++) {
				StringBuilder filter = new StringBuilder();
				// Splits on '/' whatever the normalizer's delimiter is. The -1 keeps trailing
				// empty levels: "a//b/" stays "a//b/".
				for (String level : filters[i].split("/", -1)) {
					// Leading empty levels add nothing, so "/a/b" becomes "a/b".
					if (filter.length() > 0) {
						filter.append(normalizer.getHierarchicalKeyDelimiter());
					}
					filter.append(normalizer.cleanFilterLevel(level));
				}
				normalized[i] = filter.toString();
			}
		}
		// joined first: a durable subscription can deliver its stored messages as soon as it opens
		boolean wasJoined = joined;
		joined = true;
		try {
			doJoin(normalized, 0);
		} catch (RuntimeException e) {
			// On failure the earlier joined state is restored, so dispatch does not route to a
			// join that never took effect.
			joined = wasJoined;
			throw e;
		}
	}

	@Override
	public final void leave() throws SmaException {
		// joined is cleared only after doLeave succeeds. If doLeave throws, the channel still
		// counts as joined.
		doLeave(0);
		joined = false;
	}

	@Override
	public final void send(MessageView message) throws SmaException {
		doSend(message, 0);
	}

	@Override
	public final void close() throws SmaException {
		// Cleared before doClose, so inbound dispatch stops choosing this channel while it closes.
		joined = false;
		doClose();
		// Runs only if doClose did not throw; otherwise the binding keeps the channel.
		binding.onChannelClosed(this);
	}

	/**
	 * Builds the received message's view and hands it to the event handler on the calling thread.
	 */
	protected final void onMessage(Object payload, MessageTransportHeaders transportHeaders, short vfid, short vtype,
			int encodingType, int sender, int flow, long sno, long requestId, XString requestorId, XString key,
			Acknowledger<?> acknowledger, long originTs, long preWireTs, long postWireTs, long preDeserializeTs) {
		MessageView view = new MessageView();
		view.setPayload(payload);
		view.setTransportHeaders(transportHeaders);
		view.setVfid(vfid);
		view.setMessageType(vtype);
		view.setMessageEncodingType(encodingType);
		view.setMessageSender(sender);
		view.setMessageFlow(flow);
		view.setMessageSequenceNumber(sno);
		view.setRequestId(requestId);
		view.setRequestorId(requestorId);
		// A null key stays null on the view.
		view.setMessageKey(key == null ? null : key.toString());
		view.setAcknowledger(acknowledger);
		view.setOriginTs(originTs);
		view.setPreWireTs(preWireTs);
		view.setPostWireTs(postWireTs);
		view.setPreDeserializeTs(preDeserializeTs);
		view.setMessageChannel(this);
		// Both checks are needed: the manager exists only if capture was on at open, and the flag
		// may have been turned off since.
		if (binding.latencyManager != null && MessageLatencyManager.captureMsgLatencyStats) {
			binding.latencyManager.update(view, MessageLatencyManager.MessagingDirection.Inbound);
		}
		// The handler runs on the thread that delivered the message, and its exceptions reach that
		// thread.
		binding.dispatchEvent(view);
	}

	/**
	 * Reports that the sent message is stable.
	 */
	protected final void onMessageStability(MessageView message) {
		// Status null means stable.
		onMessageStability(message, null);
	}

	/**
	 * Reports the sent message's stability: status null when stable, else the reason it is not.
	 */
	protected final void onMessageStability(MessageView message, Exception status) {
		binding.dispatchEvent(new MessageStabilityEvent(message, status));
	}
}
