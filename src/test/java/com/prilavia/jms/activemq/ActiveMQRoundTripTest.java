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

class ActiveMQRoundTripTest extends JmsTestBase {
	@Test
	void messagesUnderTheFilterReachTheHandler() throws Exception {
		MessageChannelDescriptor orders = new MessageChannelDescriptor("orders", (short) 1, MessageChannel.Qos.BestEffort);
		MessageBusBinding binding = open(ActiveMQJmsProvider.create("activemq", null), "app", config(), orders);
		MessageChannel channel = binding.getMessageChannel(orders);
		channel.join("eu/*");
		channel.send(message("eu/fr", "bonjour", 1));
		channel.send(message("eu/de", "hallo", 2));
		channel.send(message("us/ny", "hello", 3));
		for (String text : new String[] { "bonjour", "hallo" }) {
			MessageView received = next(MessageView.class);
			assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), (byte[]) received.getPayload());
			assertEquals(7, received.getMessageSender());
			assertEquals(3, received.getMessageFlow());
			assertEquals(text.equals("bonjour") ? 1 : 2, received.getMessageSequenceNumber());
			assertSame(channel, received.getMessageChannel());
		}
		noMoreEvents();
		binding.close();
	}
}
