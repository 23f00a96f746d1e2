/*
 * Tests Guaranteed-QOS channels on the broker that JmsTestBase runs. They cover durable
 * subscriptions made per joined filter, persistent sends, acknowledgement and redelivery of what
 * was left unacknowledged, and refusal by the plain JMS provider. Bindings come from open(), so
 * received messages arrive as MessageView events read with next() and noMoreEvents(), while send
 * results go to the stability queue. The first test also registers a waypoint listener that stores
 * the last raw JMS message received in a field the test reads afterwards.
 */
package com.prilavia.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.jms.activemq.ActiveMQJmsProvider;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.MessageWaypointListener.Waypoint;
import com.prilavia.sma.MessageWaypointListenerRegistry;
import com.prilavia.sma.MessagingProvider;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.jms.DeliveryMode;
import javax.jms.Message;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class GuaranteedTest extends JmsTestBase {
	private static final MessageChannelDescriptor ORDERS = new MessageChannelDescriptor("orders", (short) 1,
			MessageChannel.Qos.Guaranteed);
	/**
	 * Volatile because the waypoint listener writes it on the thread that delivers messages and
	 * the test thread reads it.
	 */
	private volatile Message lastReceived;

	@ParameterizedTest
	@ValueSource(strings = { "activemq", "tibems" })
	void durableSubscriptionsPersistentSendsAndAcknowledgement(String name) throws Exception {
		MessagingProvider provider = provider(name);
		// Keeps only the receipt waypoint r, so the JMS message checked for its delivery mode
		// below is the one that came off the wire.
		MessageWaypointListenerRegistry.register((waypoint, direction, message) -> {
			if (waypoint == Waypoint.r) {
				lastReceived = (Message) message;
			}
		});
		String user = name + "-user";
		MessageBusBinding binding = open(provider, user, config(), ORDERS);
		MessageChannel channel = binding.getMessageChannel(ORDERS);
		channel.join("eu/*", "us/*");
		String clientId = "X-SMA-bus-" + user + "-1";
		assertEquals(Set.of(user + "-orders-" + "orders.eu.*".hashCode(), user + "-orders-" + "orders.us.*".hashCode()),
				durableSubscriptions(clientId));

		channel.send(message("eu/fr", "one", 1));
		// Each send puts one stability event on its own queue, and a null status is expected for a
		// send that went through.
		assertNull(stability.poll(5, TimeUnit.SECONDS).getStatus());
		MessageView one = next(MessageView.class);
		assertEquals(DeliveryMode.PERSISTENT, lastReceived.getJMSDeliveryMode());
		// The second acknowledgement of the same message must log a warning on System.err, which
		// traceOf captures, and must not throw.
		String trace = traceOf(() -> {
			one.acknowledge();
			one.acknowledge();
		});
		assertTrue(trace.contains("[WARNING] Duplicate acknowledging message"), trace);
		channel.send(message("eu/de", "two", 2));
		// "two" is left unacknowledged, so the durable subscription must deliver it again once the
		// same user reopens.
		next(MessageView.class); // not acknowledged
		channel.close();
		binding.close();

		// sent while the subscriber is away
		MessageBusBinding sender = open(provider, name + "-sender", config(), ORDERS);
		// "three" is published while the user's binding is closed, so only the durable
		// subscriptions can hold it.
		sender.getMessageChannel(ORDERS).send(message("us/ny", "three", 3));
		// Reopening with the same user reuses the client ID and the subscription names. Both "two"
		// and "three" then arrive, in no fixed order, hence the TreeSet.
		binding = open(provider, user, config(), ORDERS);
		channel = binding.getMessageChannel(ORDERS);
		channel.join("eu/*", "us/*");
		Set<String> texts = new TreeSet<>();
		for (int i = 0; i < 2; i++) {
			MessageView received = next(MessageView.class);
			received.acknowledge();
			texts.add(new String(received.serializeToByteArray(), StandardCharsets.UTF_8));
		}
		assertEquals(Set.of("two", "three"), texts);
		noMoreEvents();

		// leave() removes the durable subscriptions themselves, so "four", sent after it, is kept
		// for nobody and rejoining receives nothing.
		channel.leave();
		assertEquals(Set.of(), durableSubscriptions(clientId));
		sender.getMessageChannel(ORDERS).send(message("eu/fr", "four", 4));
		channel.join("eu/*", "us/*");
		noMoreEvents();
		binding.close();
		sender.close();
	}

	@Test
	void acknowledgementsAfterTheHandlerAreSentWhenChannelsAndBindingClose() throws Exception {
		MessagingProvider provider = ActiveMQJmsProvider.create("activemq", null);
		MessageChannelDescriptor b = new MessageChannelDescriptor("b", (short) 2, MessageChannel.Qos.Guaranteed);
		MessageChannelDescriptor c = new MessageChannelDescriptor("c", (short) 1, MessageChannel.Qos.Guaranteed);
		// Two Guaranteed channels share one binding, with b on channel ID 2 and c on ID 1.
		MessageBusBinding binding = open(provider, "closing", config(), b, c);
		binding.getMessageChannel(b).join("k");
		binding.getMessageChannel(c).join("k");
		binding.getMessageChannel(b).send(message("k", "on b", 1));
		binding.getMessageChannel(c).send(message("k", "on c", 2));
		MessageView onB = next(MessageView.class);
		MessageView onC = next(MessageView.class);
		noMoreEvents(); // lets each receipt end, so nothing but a close sends the acknowledgements
		// These acknowledgements come after each receipt has ended, so they wait for a close to be
		// sent.
		onB.acknowledge();
		onC.acknowledge();
		// c's acknowledgement goes with c's close; b's with the binding's, past c's closed subscriber
		binding.getMessageChannel(c).close();
		binding.close();

		// Reopening as the same user must bring nothing back: an acknowledgement lost at either
		// close would make the broker redeliver that message.
		binding = open(provider, "closing", config(), b, c);
		binding.getMessageChannel(b).join("k");
		binding.getMessageChannel(c).join("k");
		noMoreEvents();
		binding.close();
	}

	@Test
	void plainJmsRefusesGuaranteedChannels() {
		MessageBusBinding binding = open(JmsProvider.create("jms", null), "user", config(), ORDERS);
		MessageChannel channel = binding.getMessageChannel(ORDERS);
		// The plain JMS provider opens the binding, but joining a Guaranteed channel fails with
		// exactly this message.
		assertEquals("guaranteed QOS is not supported",
				assertThrows(UnsupportedOperationException.class, () -> channel.join("eu/*")).getMessage());
		binding.close();
	}
}
