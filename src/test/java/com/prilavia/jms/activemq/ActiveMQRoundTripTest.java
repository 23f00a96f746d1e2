/*
 * Sends messages through ActiveMQJmsProvider and receives them back on the broker that JmsTestBase
 * runs. One test checks filter matching and the metadata carried on a BestEffort channel. The
 * other checks, for each Qos value, that two channels joined to the same topic leave it
 * independently.
 */
package com.prilavia.jms.activemq;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.prilavia.jms.JmsTestBase;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageView;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class ActiveMQRoundTripTest extends JmsTestBase {
	@Test
	void messagesUnderTheFilterReachTheHandler() throws Exception {
		MessageChannelDescriptor orders = new MessageChannelDescriptor("orders", (short) 1, MessageChannel.Qos.BestEffort);
		MessageBusBinding binding = open(ActiveMQJmsProvider.create("activemq", null), "app", config(), orders);
		MessageChannel channel = binding.getMessageChannel(orders);
		// "*" matches exactly one level, so "eu/fr" and "eu/de" arrive and "us/ny" does not.
		channel.join("eu/*");
		channel.send(message("eu/fr", "bonjour", 1));
		channel.send(message("eu/de", "hallo", 2));
		channel.send(message("us/ny", "hello", 3));
		for (String text : new String[] { "bonjour", "hallo" }) {
			MessageView received = next(MessageView.class);
			// The payload arrives as the UTF-8 bytes of the text, in the order it was sent.
			assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), (byte[]) received.getPayload());
			// Sender 7 and flow 3 are the values message() sets.
			assertEquals(7, received.getMessageSender());
			assertEquals(3, received.getMessageFlow());
			assertEquals(text.equals("bonjour") ? 1 : 2, received.getMessageSequenceNumber());
			assertSame(channel, received.getMessageChannel());
		}
		noMoreEvents();
		binding.close();
	}

	@ParameterizedTest
	@EnumSource(MessageChannel.Qos.class)
	void channelsJoinedToTheSameTopicLeaveItOnTheirOwn(MessageChannel.Qos qos) throws Exception {
		MessageChannelDescriptor a = new MessageChannelDescriptor("a", (short) 1, qos);
		MessageChannelDescriptor b = new MessageChannelDescriptor("b", (short) 2, qos);
		// Naming the user after the Qos gives each run its own client ID.
		MessageBusBinding binding = open(ActiveMQJmsProvider.create("activemq", null), qos.name(),
				config("topic_starts_with_channel", "false"), a, b);
		binding.getMessageChannel(a).join("eu");
		binding.getMessageChannel(b).join("eu");
		// After a leaves, b still receives on the shared topic, and after b also leaves nothing
		// arrives.
		binding.getMessageChannel(a).leave();
		binding.getMessageChannel(b).send(message("eu", "to b", 1));
		assertEquals(1, next(MessageView.class).getMessageSequenceNumber());
		binding.getMessageChannel(b).leave();
		binding.getMessageChannel(b).send(message("eu", "to none", 2));
		noMoreEvents();
		binding.close();
	}
}
