package com.prilavia.sma;

import com.prilavia.lang.XString;

/**
 * The metadata that travels with a message: its encoding, view factory and type, sender, flow,
 * sequence number and channel, and (version 3) request id and requestor id.
 */
public final class MessageMetadata {
	private int version;
	private byte encodingType;
	private short vfid;
	private short vtype;
	private int sender;
	private int flow;
	private long sno;
	private short channelId;
	private XString channelName;
	private long requestId;
	private XString requestorId;

	/**
	 * Package-private; instances come from MessageMetadataFactory.
	 */
	MessageMetadata() {
	}

	/**
	 * Records version 1 metadata, which has no view type.
	 */
	public void serializeV1(byte encodingType, short vfid, int sender, int flow, long sno, short channelId,
			XString channelName) {
		// Request id 0 and requestor null fill the fields that V1 lacks. Version is set after the
		// call because serializeV3 sets it to 3.
		serializeV3(encodingType, vfid, (short) 0, sender, flow, sno, channelId, channelName, 0L, null);
		version = 1;
	}

	/**
	 * Records version 2 metadata.
	 */
	public void serializeV2(byte encodingType, short vfid, short vtype, int sender, int flow, long sno,
			short channelId, XString channelName) {
		serializeV3(encodingType, vfid, vtype, sender, flow, sno, channelId, channelName, 0L, null);
		// Same as V1: version must be overwritten after serializeV3 has set 3.
		version = 2;
	}

	/**
	 * Records version 3 metadata, which adds the request id and the requestor id.
	 */
	public void serializeV3(byte encodingType, short vfid, short vtype, int sender, int flow, long sno,
			short channelId, XString channelName, long requestId, XString requestorId) {
		// Every field is overwritten, so reusing an instance leaves nothing from an earlier
		// message.
		this.version = 3;
		this.encodingType = encodingType;
		this.vfid = vfid;
		this.vtype = vtype;
		this.sender = sender;
		this.flow = flow;
		this.sno = sno;
		this.channelId = channelId;
		this.channelName = channelName;
		this.requestId = requestId;
		this.requestorId = requestorId;
	}

	public int getVersion() { return version; }
	public byte getMessageEncodingType() { return encodingType; }
	public short getMessageViewFactory() { return vfid; }
	public short getMessageViewType() { return vtype; }
	public int getMessageSender() { return sender; }
	public int getMessageFlow() { return flow; }
	public long getMessageSno() { return sno; }
	public short getMessageChannelId() { return channelId; }
	public XString getMessageChannelNameAsRaw() { return channelName; }
	/**
	 * Returns null both when no name was recorded and when the XString holds no text.
	 */
	public String getMessageChannelName() { return channelName == null ? null : channelName.toString(); }
	public long getRequestId() { return requestId; }
	public XString getRequestorIdAsRaw() { return requestorId; }

	/**
	 * Releases the metadata; nothing is pooled, so this does nothing more.
	 */
	public void dispose() {
	}
}
