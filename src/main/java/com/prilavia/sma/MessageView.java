/*
 * Holds one message as mutable fields with no checks. Senders fill a new view and pass it to a
 * channel; for received messages MessageChannelBase.onMessage fills one and sets an acknowledger
 * before handing it to the event handler. MessageLatencyManager reads its wire timestamps when
 * latency capture is on.
 */
package com.prilavia.sma;

import com.prilavia.lang.XString;
import com.prilavia.sma.impl.MessageBusBindingBase.Acknowledger;

import java.nio.charset.StandardCharsets;

/**
 * One message, sent or received: its payload (a byte[] or a String), its metadata, its
 * transport headers and its latency timestamps.
 */
public class MessageView {
	/**
	 * Holds a String or a byte[]; any other type makes serializeToByteArray throw
	 * ClassCastException.
	 */
	private Object payload;
	private String messageKey;
	private int messageEncodingType;
	private short vfid;
	private short messageType;
	private int messageSender;
	private int messageFlow;
	private long messageSequenceNumber;
	private long requestId;
	private XString requestorId;
	/**
	 * Null unless the receiving binding supplies headers.
	 */
	private MessageTransportHeaders transportHeaders;
	private long originTs;
	private long preSerializeTs;
	private long postSerializeTs;
	/**
	 * MessageLatencyManager subtracts this from postWireSendTs for sent messages or from
	 * postWireTs for received ones, e.g. 1000 and 1250 add 250 microseconds.
	 */
	private long preWireTs;
	private long postWireSendTs;
	private long postWireTs;
	private long preDeserializeTs;
	private MessageChannel messageChannel;
	/**
	 * Null for a view built by its sender, so acknowledge on it does nothing.
	 */
	private Acknowledger<?> acknowledger;

	/**
	 * Returns the payload's bytes: a String payload as UTF-8.
	 */
	public byte[] serializeToByteArray() {
		// A String is encoded on every call, e.g. "héllo" gives 6 bytes; a byte[] payload is
		// returned as is and a null payload gives null.
		return payload instanceof String ? ((String) payload).getBytes(StandardCharsets.UTF_8) : (byte[]) payload;
	}

	/**
	 * Acknowledges a message received on a Guaranteed channel; does nothing for other messages.
	 */
	public void acknowledge() {
		if (acknowledger != null) {
			acknowledger.ack();
		}
	}

	public Object getPayload() { return payload; }
	public void setPayload(Object payload) { this.payload = payload; }
	public String getMessageKey() { return messageKey; }
	public void setMessageKey(String messageKey) { this.messageKey = messageKey; }
	public int getMessageEncodingType() { return messageEncodingType; }
	public void setMessageEncodingType(int messageEncodingType) { this.messageEncodingType = messageEncodingType; }
	public short getVfid() { return vfid; }
	public void setVfid(short vfid) { this.vfid = vfid; }
	public short getMessageType() { return messageType; }
	public void setMessageType(short messageType) { this.messageType = messageType; }
	public int getMessageSender() { return messageSender; }
	public void setMessageSender(int messageSender) { this.messageSender = messageSender; }
	public int getMessageFlow() { return messageFlow; }
	public void setMessageFlow(int messageFlow) { this.messageFlow = messageFlow; }
	public long getMessageSequenceNumber() { return messageSequenceNumber; }
	public void setMessageSequenceNumber(long messageSequenceNumber) { this.messageSequenceNumber = messageSequenceNumber; }
	public long getRequestId() { return requestId; }
	public void setRequestId(long requestId) { this.requestId = requestId; }
	public XString getRequestorIdAsRaw() { return requestorId; }
	public void setRequestorId(XString requestorId) { this.requestorId = requestorId; }
	public MessageTransportHeaders getTransportHeaders() { return transportHeaders; }
	public void setTransportHeaders(MessageTransportHeaders transportHeaders) { this.transportHeaders = transportHeaders; }
	public long getOriginTs() { return originTs; }
	public void setOriginTs(long originTs) { this.originTs = originTs; }
	public long getPreSerializeTs() { return preSerializeTs; }
	public void setPreSerializeTs(long preSerializeTs) { this.preSerializeTs = preSerializeTs; }
	public long getPostSerializeTs() { return postSerializeTs; }
	public void setPostSerializeTs(long postSerializeTs) { this.postSerializeTs = postSerializeTs; }
	public long getPreWireTs() { return preWireTs; }
	public void setPreWireTs(long preWireTs) { this.preWireTs = preWireTs; }
	public long getPostWireSendTs() { return postWireSendTs; }
	public void setPostWireSendTs(long postWireSendTs) { this.postWireSendTs = postWireSendTs; }
	public long getPostWireTs() { return postWireTs; }
	public void setPostWireTs(long postWireTs) { this.postWireTs = postWireTs; }
	public long getPreDeserializeTs() { return preDeserializeTs; }
	public void setPreDeserializeTs(long preDeserializeTs) { this.preDeserializeTs = preDeserializeTs; }
	public MessageChannel getMessageChannel() { return messageChannel; }
	public void setMessageChannel(MessageChannel messageChannel) { this.messageChannel = messageChannel; }
	/**
	 * Write-only: the view reaches its acknowledger only through acknowledge.
	 */
	public void setAcknowledger(Acknowledger<?> acknowledger) { this.acknowledger = acknowledger; }
}
