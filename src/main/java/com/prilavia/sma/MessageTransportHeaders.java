/*
 * Keeps header values in a HashMap keyed by XString, whose equals compares text, so a new XString
 * with the same name finds a value; adding a name again replaces its value.
 */
package com.prilavia.sma;

import com.prilavia.lang.XString;

import java.util.HashMap;
import java.util.Map;

/**
 * Headers that the transport attaches to a received message.
 */
public final class MessageTransportHeaders {
	private final Map<XString, Object> headers = new HashMap<>();

	public static MessageTransportHeaders create() {
		return new MessageTransportHeaders();
	}

	public void addHeader(XString name, Object value) {
		headers.put(name, value);
	}

	public Object getHeader(XString name) {
		return headers.get(name);
	}
}
