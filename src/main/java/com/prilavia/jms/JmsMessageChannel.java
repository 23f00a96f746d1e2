package com.prilavia.jms;

import com.prilavia.lang.XString;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageChannel.Qos;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.MessageMetadata;
import com.prilavia.sma.MessageMetadataFactory;
import com.prilavia.sma.MessageTransportHeaders;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.MessageWaypointListener.MessagingDirection;
import com.prilavia.sma.MessageWaypointListener.Waypoint;
import com.prilavia.sma.MessageWaypointListenerRegistry;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.impl.MessageBusBindingBase;
import com.prilavia.sma.impl.MessageChannelBase;
import com.prilavia.trace.Tracer.Level;
import com.prilavia.util.UtlBuffer;
import com.prilavia.util.UtlTime;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

/**
 * Message channel that maps SMA join, leave and send onto JMS topics through the owning binding,
 * and for Guaranteed channels batches JMS acknowledgements.
 */
public class JmsMessageChannel extends MessageChannelBase implements MessageListener {
	// Members
	private final JmsMessageBusBinding binding;
	private String[] filters;

	// Members to track received message for acknowledgement

	private int ackQueueIndex = 0;
	/**
	 * Two lists used as a double buffer: receipts go into the current list while the other is
	 * being acknowledged. Null unless the channel is Guaranteed.
	 */
	private final ArrayList<Message>[] ackQueue;

	/**
	 * Constructor
	 * 
	 * @param descriptor
	 * @param binding
	 * @throws SmaException
	 */
	protected JmsMessageChannel(MessageChannelDescriptor descriptor, JmsMessageBusBinding binding)
			throws SmaException {
		super(null, descriptor, binding);
		this.binding = binding;

		// Configure ack queues
		if (descriptor.getChannelQos() == Qos.Guaranteed) {
			// Construct ack lists
			ackQueue = new ArrayList[2];
			ackQueue[0] = new ArrayList<Message>();
			ackQueue[1] = new ArrayList<Message>();
		} else {
			ackQueue = null;
		}
	}

	/**
	 * Subscribe using the passed in filter, or using the channel name if no filter
	 * is specified
	 * 
	 * @param filter the filter to subscribe
	 * @throws SmaException if a problem was encountered while doing the subscription
	 */
	private final void subscribe(String filter, boolean topicStartsWithChannel) throws SmaException {
		// With no filter the channel name is the topic. Otherwise the filter is appended after a
		// '/' when the binding prefixes topics with the channel, e.g. channel "orders" and filter
		// "eu" give "orders/eu".
		String destination = normalizeDestination(
				filter == null ? getName() : topicStartsWithChannel ? getName() + '/' + filter : filter);
		if (descriptor.getChannelQos() == Qos.Guaranteed) {
			if (tracer.debug) {
				tracer.log(tracePrefix + "Subscribing to (guaranteed) topic '" + destination + "'...", Level.DEBUG);
			}
			binding.subscribeGuaranteed(this, destination);
		} else {
			if (tracer.debug) {
				tracer.log(tracePrefix + "Subscribing to (best effort) topic '" + destination + "'...", Level.DEBUG);
			}
			binding.subscribe(this, destination);
		}
	}

	/**
	 * Unsubscribe from the passed in filter, or from the channel name if no filter
	 * is specified
	 * 
	 * @param filter the filter to unsubscribe
	 * @throws SmaException if a problem was encountered while doing the
	 *                      unsubscription
	 */
	private final void unsubscribe(String filter, boolean topicStartsWithChannel) throws SmaException {
		String destination = normalizeDestination(
				filter == null ? getName() : topicStartsWithChannel ? getName() + '/' + filter : filter);
		if (descriptor.getChannelQos() == Qos.Guaranteed) {
			if (tracer.debug) {
				tracer.log(tracePrefix + "Unsubscribing from (guaranteed) topic '" + destination + "'...", Level.DEBUG);
			}
			binding.unsubscribeGuaranteed(this, destination);
		} else {
			if (tracer.debug) {
				tracer.log(tracePrefix + "Unsubscribing from (best effort) topic '" + destination + "'...",
						Level.DEBUG);
			}
			binding.unsubscribe(this, destination);
		}
	}

	/**
	 * Builds the incoming transport headers for the received message
	 * 
	 * @param message
	 * @return The incoming transport headers
	 */
	private final MessageTransportHeaders prepareTransportHeadersForInboundMessage(Message message,
			MessageMetadata metadata) throws JMSException {
		MessageTransportHeaders transportHeaders = null;
		if (binding.isEnableInboundTransportHeaders()) {
			// Map headers from the message into message-ware headers
			transportHeaders = MessageTransportHeaders.create();
			// Builds inbound transport headers; returns null when they are disabled.
			transportHeaders.addHeader(JmsBindingProperties.TRANSPORT_HEADER_JMS_MESSAGE_ID, message.getJMSMessageID());

			// 32767 marks a channel whose id is not resolved
			if (getId() == MessageBusBindingBase.CATCH_ALL_CHANNEL_ID && metadata != null) {
				XString receivedMessageChannel = metadata.getMessageChannelNameAsRaw();
				if (receivedMessageChannel == null || receivedMessageChannel.isNull()
						|| receivedMessageChannel.length() == 0) {
					transportHeaders.addHeader(MessageBusBinding.TRANSPORT_HEADER_RECEIVED_CHANNEL, metadata.getMessageChannelId());
				} else {
					transportHeaders.addHeader(MessageBusBinding.TRANSPORT_HEADER_RECEIVED_CHANNEL, receivedMessageChannel);
				}
			}
		}
		return transportHeaders;
	}

	/**
	 * Builds the message key for the received message
	 * 
	 * @param message
	 * @return The message key, or null if none
	 */
	private final XString prepareMessageKeyForInboundMessage(Message message) {
		XString messageKey = null;
		// Returns null when key-on-receipt is off or the binding finds no destination name.
		if (binding.isSetKeyOnReceipt()) {
			String destinationName = binding.extractDestinationName(message);
			if (destinationName != null) {
				messageKey = XString.create(destinationName);
			}
		}
		return messageKey;
	}

	/**
	 * Resolves the destination for the message to send
	 * 
	 * @param messageView the message to send
	 * @return the destination
	 * @throws SmaException if there is a null key but the topic does not start with the channel
	 */
	private final String prepareDestinationForOutboundMessage(MessageView messageView) throws SmaException {
		// Create topic string from message
		String key = messageView.getMessageKey();
		boolean topicStartsWithChannel = binding.topicStartsWithChannel();
		// With no key and no channel prefix there would be no topic at all, so the send is
		// refused.
		if (key == null && !topicStartsWithChannel) {
			throw new SmaException("send performed with null key but binding configured to not prepend topic "
					+ "with channel");
		}
		// Same rule as subscribe: no key gives the channel name, otherwise "channel/key" or the
		// bare key.
		return normalizeDestination(
				key == null ? getName() : (topicStartsWithChannel ? getName() + "/" + key : key));
	}

	/**
	 * Handles message receipts. Called when an inbound message requires
	 * dispatching.
	 * 
	 * @param message the received message
	 * @param metadata the received metadata from the message
	 */
	final void onMessage(final Message message, final JmsMessageChannel ackChannel, MessageMetadata metadata,
			long originTs, long preWireTs, long postWireTs) {

		if (tracer.debug) {
			tracer.log(tracePrefix + "Received message (metadata=" + metadata + ")", Level.DEBUG);
		}

		// Dispatch waypoints
		MessageWaypointListenerRegistry.dispatch(Waypoint.d1, MessagingDirection.Inbound, message);
		long preDeserializeTs = MessageLatencyManager.captureMsgLatencyStats ? UtlTime.now() : 0;

		// Reject version 1 metadata unless the payload is a TextMessage
		if (metadata != null && metadata.getVersion() == 1 && !(message instanceof TextMessage)) {
			throw new RuntimeException("JMS binding only supports the V1 header with TextMessage payload");
		}

		byte[] messageData;
		try {
			// Get bytes from message
			Object smaMessage = null;
			if (message instanceof BytesMessage) {
				// Cast to BytesMessage
				BytesMessage bytesMessage = (BytesMessage) message;

				// Copy bytes from message
				int len = (int) bytesMessage.getBodyLength();
				// A zero-length body yields an empty array and skips readBytes.
				messageData = new byte[len];
				if (len > 0) {
					bytesMessage.readBytes(messageData);
				}
				smaMessage = messageData;
				if (tracer.debug) {
					tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
					tracer.log(tracePrefix + UtlBuffer.dump(ByteBuffer.wrap(messageData)), Level.DEBUG);
					tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
				}

				// TextMessage
			} else if (message instanceof TextMessage) {
				// Get text
				TextMessage textMessage = (TextMessage) message;
				smaMessage = textMessage.getText();
				if (tracer.debug) {
					tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
					tracer.log(tracePrefix + smaMessage, Level.DEBUG);
					tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
				}
			} else {
				// Only BytesMessage and TextMessage bodies can be dispatched.
				throw new RuntimeException("Unable to handle JMS message type '" + message.getClass().getSimpleName()
						+ "' [unsupported message type]");
			}

			// Prepare message key
			XString messageKey = prepareMessageKeyForInboundMessage(message);

			// Prepare transport headers
			MessageTransportHeaders transportHeaders = prepareTransportHeadersForInboundMessage(message, metadata);

			// dispatch received message
			if (tracer.debug) {
				tracer.log(tracePrefix + "Dispatching...", Level.DEBUG);
			}

			// Dispatch
			onMessage(smaMessage, transportHeaders,
					metadata != null ? metadata.getMessageViewFactory() : (short) 39,
					metadata != null ? metadata.getMessageViewType() : (short) 1,
					metadata != null ? metadata.getMessageEncodingType() : 6,
					metadata != null ? metadata.getMessageSender() : 0,
					metadata != null ? metadata.getMessageFlow() : 0,
					metadata != null ? metadata.getMessageSno() : 0L,
					metadata != null ? metadata.getRequestId() : 0L,
					metadata != null ? metadata.getRequestorIdAsRaw() : null, messageKey,
					ackChannel != null && ackChannel.getQos() == Qos.Guaranteed ? binding.createAcknowledger(ackChannel, message)
							: null,
					originTs, preWireTs, postWireTs, preDeserializeTs);

			// Acknowledge any received JMS messages
			flushReceivedAcks();

			// Rethrow JMS exceptions as runtime exceptions
		} catch (JMSException e) {
			// JMS errors reach the provider callback as unchecked exceptions that keep the cause.
			throw new RuntimeException(tracePrefix + "JMS Error processing received message: " + e.getMessage(), e);
		}
	}

	/**
	 * Acknowledges any received messages
	 * 
	 * @return true if ack was done, otherwise false
	 * @throws JMSException
	 */
	protected boolean flushReceivedAcks() throws JMSException {
		// Guaranteed channels only; false means nothing was acknowledged.
		if (getQos() == Qos.Guaranteed) {
			ArrayList<Message> toAck = null;
			// Swaps the active list under the lock so acknowledging, which can be slow, runs
			// outside it while new receipts go to the other list.
			synchronized (ackQueue) {
				if (!ackQueue[ackQueueIndex].isEmpty()) {
					toAck = ackQueue[ackQueueIndex];
					ackQueueIndex = ackQueueIndex == 0 ? 1 : 0;
				}
			}
			if (toAck != null) {
				boolean acked = false;
				for (int i = 0; i < toAck.size(); i++) {
					if (tracer.debug) {
						tracer.log("Acking message " + toAck.get(i).getJMSMessageID(), Level.DEBUG);
					}
					toAck.get(i).acknowledge();
					acked = true;
				}
				// The list is cleared so it can be reused at the next swap.
				toAck.clear();
				return acked;
			}
			return false;
		}
		return false;
	}

	/**
	 * Message ack/nack handler
	 * 
	 * @param message the message that was ack'ed or nacked
	 * @param status null if the message was ack'ed, otherwise it was nack'ed and
	 *               that status is the reason why.
	 */
	final void onAckNack(MessageView message, Exception status) {
		// Forward ack/nack to registered listener
		onMessageStability(message, status);
	}

	/**
	 * Performs the send operation by publishing the message to the binding.
	 * 
	 * @param message the message to send.
	 * @return true once the message has been handed to the binding.
	 * @throws SmaException if a problem was encountered sending the message.
	 */
	@Override
	protected final boolean doSend(MessageView message, int flags) throws SmaException {
		try {
			// Message received
			if (tracer.debug) {
				tracer.log(tracePrefix + "Received request to send message...", Level.DEBUG);
			}

			// Dispatch waypoints
			MessageWaypointListenerRegistry.dispatch(Waypoint.s1, MessagingDirection.Outbound, message);

			if (MessageLatencyManager.captureMsgLatencyStats) {
				message.setPreSerializeTs(UtlTime.now());
			}

			// Create metadata
			MessageMetadata metadata = null;
			// In raw mode no metadata is built and null is passed to the binding.
			if (!binding.rawMode()) {
				metadata = MessageMetadataFactory.getInstance().createMessageMetadata();
				// Only metadata versions 2 and 3 can be written; version 3 also carries request id
				// and requestor id.
				switch (binding.getMetadataVersion()) {
				case 2:
					metadata.serializeV2((byte)message.getMessageEncodingType(), message.getVfid(), 
							message.getMessageType(), message.getMessageSender(), message.getMessageFlow(),
					message.getMessageSequenceNumber(), wireInfo.getChannelId(), wireInfo.getChannelNameAsRaw());
					break;
				case 3:
					metadata.serializeV3((byte)message.getMessageEncodingType(), message.getVfid(), 
							message.getMessageType(), message.getMessageSender(), message.getMessageFlow(),
					message.getMessageSequenceNumber(), wireInfo.getChannelId(), wireInfo.getChannelNameAsRaw(), 
					message.getRequestId(), message.getRequestorIdAsRaw());
					break;
				default:
					throw new IllegalArgumentException("unsupported metadata version [" + binding.getMetadataVersion() + "]");
				}
			}
			try {

				// Serialize the message
				byte[] serializedMessage = message.serializeToByteArray();

				// Create the BytesMessage
				BytesMessage bytesMessage = binding.createBytesMessage();
				bytesMessage.writeBytes(serializedMessage);
	
				// Get the destination
				String destination = prepareDestinationForOutboundMessage(message);
	
				if (MessageLatencyManager.captureMsgLatencyStats) {
					message.setPostSerializeTs(UtlTime.now());
				}
	
				// Dispatch waypoints
				MessageWaypointListenerRegistry.dispatch(Waypoint.s2, MessagingDirection.Outbound, bytesMessage);
	
				// Trace the message
				if (tracer.debug) {
					tracer.log(
							tracePrefix + "Publishing message. Message is " + serializedMessage.length + " bytes, "
									+ "metadata is " + metadata + ", topic is '" + destination + "'",
							Level.DEBUG);
					tracer.log(tracePrefix + "... Timestamps {", Level.DEBUG);
					tracer.log(tracePrefix + "... ...preSerialize=" + message.getPreSerializeTs(), Level.DEBUG);
					tracer.log(tracePrefix + "... ...postSerialize=" + message.getPostSerializeTs(), Level.DEBUG);
					tracer.log(tracePrefix + "... }", Level.DEBUG);
					tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
					tracer.log(tracePrefix + UtlBuffer.dump(ByteBuffer.wrap(serializedMessage)), Level.DEBUG);
					tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
				}
	
				// Send through the binding
				binding.send(this, message, bytesMessage, metadata, destination, descriptor.getChannelQos(),
						message.getOriginTs(), flags);
	
				// Forward ack to registered listener
				if (getQos() == Qos.Guaranteed) {
					// Guaranteed sends are reported stable as soon as the binding returns.
					onMessageStability(message);
				}
	
				// Done
				return true;
			} finally {
				// The metadata is disposed however the send ends, including when it fails.
				if (metadata != null) {
					metadata.dispose();
				}
			}
		} catch (JMSException e) {
			// JMS failures are wrapped as SmaException for the caller.
			throw new SmaException(e);
		}
	}

	/**
	 * Normalize destination.
	 * 
	 * @param destination destination to normalize.
	 * @return normalized destination.
	 */
	protected String normalizeDestination(String destination) {
		// Returns the destination unchanged; subclasses can override to rewrite topic names.
		return destination;
	}

	/**
	 * Performs a join
	 * 
	 * @param filters the filters to join on.
	 * @throws SmaException if a problem was encountered.
	 */
	@Override
	protected final void doJoin(String[] filters, int flags) throws SmaException {
		boolean topicStartsWithChannel = binding.topicStartsWithChannel();
		// Joining with no filters needs the channel prefix, because the channel name then becomes
		// the only topic.
		if ((filters == null || filters.length == 0) && !topicStartsWithChannel) {
			throw new SmaException("join performed with null filter but binding configured to not prepend subscription "
					+ "with channel");
		}
		if (filters != null && filters.length != 0) {
			for (String filter : filters) {
				subscribe(filter, topicStartsWithChannel);
			}
		} else {
			subscribe(null, topicStartsWithChannel);
		}
		// Stored so that leave unsubscribes from exactly the topics that were joined.
		this.filters = filters;
	}

	/**
	 * Performs a leave
	 * 
	 * @throws SmaException if a problem was encountered.
	 */
	@Override
	protected final void doLeave(int flags) throws SmaException {
		boolean topicStartsWithChannel = binding.topicStartsWithChannel();
		if ((filters == null || filters.length == 0) && !topicStartsWithChannel) {
			throw new SmaException(
					"leave performed with null filter but binding configured to not prepend subscription "
							+ "with channel");
		}
		if (filters != null && filters.length != 0) {
			for (String filter : filters) {
				unsubscribe(filter, topicStartsWithChannel);
			}
		} else {
			unsubscribe(null, topicStartsWithChannel);
		}
	}

	/**
	 * Performs a close of the MessageChannel by notifying the binding.
	 * 
	 * @throws SmaException if a problem was encountered.
	 */
	@Override
	protected final void doClose() throws SmaException {
		if (tracer.debug) {
			tracer.log(tracePrefix + "Closing channel...", Level.DEBUG);
		}
		binding.onChannelClose(this);
	}

	/**
	 * Queues the message for a later ack
	 * 
	 * @param message
	 */
	final void acknowledgeMessage(Message message) {
		synchronized (ackQueue) {
			// Queued into the active list and acknowledged at the next flush.
			ackQueue[ackQueueIndex].add(message);
		}
	}

	/**
	 * Message receipt callback. Called when an JMS message has been received. This
	 * callback is invoked by the JMS provider when a message arrives, and forwards
	 * the message over to the binding for receipt processing.
	 */
	@Override
	public final void onMessage(Message message) {
		// Forward
		binding.onMessage(this, message);
	}

	/**
	 * Get binding type
	 * 
	 * @return binding type
	 */
	public final String getType() {
		return "Jms";
	}
}
