/*
 * One factory, created when the class loads, is shared by all callers; createMessageMetadata
 * returns a new MessageMetadata each call.
 */
package com.prilavia.sma;

/**
 * Creates message metadata.
 */
public final class MessageMetadataFactory {
	private static final MessageMetadataFactory INSTANCE = new MessageMetadataFactory();

	private MessageMetadataFactory() {
	}

	public static MessageMetadataFactory getInstance() {
		return INSTANCE;
	}

	public MessageMetadata createMessageMetadata() {
		return new MessageMetadata();
	}
}
