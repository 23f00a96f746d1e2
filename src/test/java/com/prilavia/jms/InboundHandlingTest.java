/*
 * Feeds ActiveMQJmsProvider bindings with messages from a plain ActiveMQ client and from other
 * bindings. It checks whether each inbound message becomes a MessageView or an
 * InboundMessageHandlingFaultEvent. Before each test a fresh connection and auto-acknowledging
 * session are opened, and they are closed after it; publish() and bytes() work on that session,
 * and v1() stamps version-1 metadata properties onto a message. The tests cover metadata faults,
 * channel and key handling under configuration options, raw mode, filter cleaning per provider,
 * latency timestamps and waypoint order.
 */
package com.prilavia.jms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.jms.activemq.ActiveMQJmsProvider;
import com.prilavia.lang.XString;
import com.prilavia.sma.InboundMessageHandlingFaultEvent;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannel.Qos;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.MessageWaypointListener.MessagingDirection;
import com.prilavia.sma.MessageWaypointListenerRegistry;
import com.prilavia.sma.MessagingProvider;
import com.prilavia.sma.SmaException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.region.AbstractRegion;
import org.apache.activemq.broker.region.RegionBroker;
import org.apache.activemq.broker.region.Subscription;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Messages from a plain JMS producer of ActiveMQ's, and the binding's own, through ActiveMQJmsProvider.
 */
class InboundHandlingTest extends JmsTestBase {
	private static final MessageChannelDescriptor ORDERS = new MessageChannelDescriptor("orders", (short) 1, Qos.BestEffort);
	/**
	 * Channel ID 32767 is Short.MAX_VALUE. In the tests below a binding holding ALL receives
	 * messages sent on channels that the binding does not have.
	 */
	private static final MessageChannelDescriptor ALL = new MessageChannelDescriptor("all", (short) 32767, Qos.BestEffort);
	private Connection plain;
	private Session session;

	@BeforeEach
	void connectPlainClient() throws Exception {
		// The address is the connect string of the broker JmsTestBase started.
		plain = new ActiveMQConnectionFactory(address).createConnection();
		// A JMS connection delivers nothing to its consumers until it is started, and rawMode
		// reads from a consumer on this session.
		plain.start();
		session = plain.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@AfterEach
	void closePlainClient() throws Exception {
		plain.close();
	}

	/**
	 * Creates a new producer on each call. It returns the message so the caller can read the JMS
	 * message ID set by the send.
	 */
	private <T extends Message> T publish(String topic, T message) throws Exception {
		session.createProducer(session.createTopic(topic)).send(message);
		return message;
	}

	/**
	 * Carries only UTF-8 bytes, with no x-sma metadata properties, so on its own it is a message
	 * with no metadata.
	 */
	private BytesMessage bytes(String text) throws Exception {
		BytesMessage message = session.createBytesMessage();
		message.writeBytes(text.getBytes(StandardCharsets.UTF_8));
		return message;
	}

	/** Version 1 metadata: present, with no version property. */
	private static <T extends Message> T v1(T message) throws Exception {
		// The sender 7 and flow 3 match what message() sets, the sequence number 11 is checked
		// after receipt, and channel ID 1 named "orders" matches the channel the test joins.
		message.setBooleanProperty("x-sma-metadata-present", true);
		message.setByteProperty("x-sma-metadata-ec", (byte) 1);
		message.setShortProperty("x-sma-metadata-vfid", (short) 2);
		message.setIntProperty("x-sma-metadata-sender", 7);
		message.setIntProperty("x-sma-metadata-flow", 3);
		message.setLongProperty("x-sma-metadata-sno", 11);
		message.setShortProperty("x-sma-metadata-chid", (short) 1);
		message.setStringProperty("x-sma-metadata-chname", "orders");
		return message;
	}

	@Test
	void faultsAndVersion1Metadata() throws Exception {
		// Guaranteed, so both the fault event and the received message are acknowledged by the
		// test.
		MessageChannelDescriptor guaranteed = new MessageChannelDescriptor("orders", (short) 1, Qos.Guaranteed);
		MessageBusBinding binding = open(ActiveMQJmsProvider.create("activemq", null), "app", config(), guaranteed);
		MessageChannel channel = binding.getMessageChannel(guaranteed);
		channel.join("eu/*");

		// With no metadata the receipt becomes a fault event that carries the JMS message ID, the
		// topic "orders.eu.fr" and the raw payload bytes.
		Message corrupt = publish("orders.eu.fr", bytes("no metadata"));
		InboundMessageHandlingFaultEvent fault = next(InboundMessageHandlingFaultEvent.class);
		assertEquals(corrupt.getJMSMessageID(), fault.getMessageId());
		assertEquals("orders.eu.fr", fault.getDestination());
		assertArrayEquals("no metadata".getBytes(StandardCharsets.UTF_8), fault.getPayload());
		fault.acknowledge();

		// Version-1 metadata on a BytesMessage is refused, while the same metadata on a
		// TextMessage is accepted with its sequence number 11.
		publish("orders.eu.fr", v1(bytes("v1 bytes")));
		assertEquals("JMS binding only supports the V1 header with TextMessage payload",
				next(InboundMessageHandlingFaultEvent.class).getCause().getMessage());
		publish("orders.eu.fr", v1(session.createTextMessage("v1 text")));
		MessageView v1 = next(MessageView.class);
		assertEquals("v1 text", v1.getPayload());
		assertEquals(11, v1.getMessageSequenceNumber());
		v1.acknowledge();

		// A send of the binding's own still arrives after the version-1 message, carrying its own
		// sequence number 2.
		channel.send(message("eu/de", "later", 2));
		assertEquals(2, next(MessageView.class).getMessageSequenceNumber());
		binding.close();
	}

	@Test
	void catchAllChannelHeadersKeysAndTopicPrefix() throws Exception {
		MessagingProvider provider = ActiveMQJmsProvider.create("activemq", null);
		// With topic_starts_with_channel false, filters and keys alone make the topic. The two
		// other options add transport headers and set each received message's key to its topic, as
		// in "other.x".
		MessageBusBinding binding = open(provider, "app", config("topic_starts_with_channel", "false",
				"enable_inbound_transport_headers", "true", "set_key_on_receipt", "true"), ORDERS, ALL);
		MessageChannelDescriptor other = new MessageChannelDescriptor("other", (short) 2, Qos.BestEffort);
		// The sender uses the default config, so its key "x" on channel "other" goes out on topic
		// "other.x", which matches ALL's filter "other/>".
		MessageBusBinding sender = open(provider, "sender", config(), other);
		MessageChannel all = binding.getMessageChannel(ALL);
		all.join("other/>");
		sender.getMessageChannel(other).send(message("x", "to nobody", 1));
		MessageView caught = next(MessageView.class);
		// The message lands on ALL, and the received-channel header names the sender's channel
		// "other".
		assertSame(all, caught.getMessageChannel());
		assertEquals(XString.create("other"),
				caught.getTransportHeaders().getHeader(MessageBusBinding.TRANSPORT_HEADER_RECEIVED_CHANNEL));
		assertNotNull(caught.getTransportHeaders().getHeader(JmsBindingProperties.TRANSPORT_HEADER_JMS_MESSAGE_ID));
		assertEquals("other.x", caught.getMessageKey());

		all.leave();
		MessageChannel orders = binding.getMessageChannel(ORDERS);
		// With ALL gone, ORDERS joins the same filter; a message whose channel is "other" becomes
		// a fault instead of a MessageView.
		orders.join("other/>");
		sender.getMessageChannel(other).send(message("x", "to nobody", 2));
		next(InboundMessageHandlingFaultEvent.class);

		// without the channel prefix a topic needs a filter or a key, and a key is the whole topic
		assertThrows(SmaException.class, () -> orders.join());
		assertThrows(SmaException.class, () -> orders.send(message(null, "nowhere", 3)));
		// Key "other/y" becomes topic "other.y" with no prefix. It matches ORDERS' own filter and
		// arrives on ORDERS with that topic as its key.
		orders.send(message("other/y", "to orders", 4));
		MessageView received = next(MessageView.class);
		assertSame(orders, received.getMessageChannel());
		assertEquals("other.y", received.getMessageKey());
		binding.close();
		sender.close();
	}

	@Test
	void rawMode() throws Exception {
		// raw_mode sends and receives payloads with no metadata properties; ALL takes what
		// arrives.
		MessageBusBinding binding = open(ActiveMQJmsProvider.create("activemq", null), "app",
				config("raw_mode", "true", "topic_starts_with_channel", "false"), ORDERS, ALL);
		binding.getMessageChannel(ALL).join("orders/>");
		// The plain consumer shows what goes on the wire for a raw send.
		MessageConsumer consumer = session.createConsumer(session.createTopic("orders.>"));
		binding.getMessageChannel(ORDERS).send(message("orders/eu", "raw", 1));
		assertFalse(consumer.receive(5000).propertyExists("x-sma-metadata-present"));
		MessageView raw = next(MessageView.class);
		assertSame(binding.getMessageChannel(ALL), raw.getMessageChannel());
		// A raw receipt keeps the payload as the bytes that were sent, here the UTF-8 of "raw".
		assertArrayEquals("raw".getBytes(StandardCharsets.UTF_8), (byte[]) raw.getPayload());
		// A plain TextMessage in raw mode arrives with a String payload.
		publish("orders.us", session.createTextMessage("text"));
		assertEquals("text", next(MessageView.class).getPayload());
		binding.close();
	}

	@ParameterizedTest
	@ValueSource(strings = { "activemq", "tibems", "jms" })
	void filterLevelsAreCleanedForTheProvider(String name) throws Exception {
		MessagingProvider provider = provider(name);
		MessageBusBinding binding = open(provider, "filters", config(), ORDERS);
		binding.getMessageChannel(ORDERS).join("eu/*", "a b/>");
		Set<String> topics = new TreeSet<>();
		// The subscriptions are read straight from the broker's topic region and kept only for
		// this binding's client ID and for topics that start with "orders".
		for (Subscription subscription : ((AbstractRegion) ((RegionBroker) broker.getRegionBroker()).getTopicRegion())
				.getSubscriptions()
				.values()) {
			String topic = subscription.getConsumerInfo().getDestination().getPhysicalName();
			if ("X-SMA-bus-filters-1".equals(subscription.getContext().getClientId()) && topic.startsWith("orders")) {
				topics.add(topic);
			}
		}
		// Closed before the assertion so a failing assertion leaves no binding open.
		binding.close();
		// ActiveMQ and EMS join levels with '.', keep "*" and ">" and replace the space with '_'.
		// Plain JMS joins with '/' and makes each wildcard '_' as well: "a b/>" becomes
		// "orders/a_b/_".
		assertEquals(name.equals("jms") ? Set.of("orders/eu/_", "orders/a_b/_") : Set.of("orders.eu.*", "orders.a_b.>"),
				topics);
	}

	@Test
	void latencyTimestampsAndWaypoints() throws Exception {
		List<String> waypoints = new ArrayList<>();
		// The listener may be called from the binding's threads, so the list is only touched under
		// its lock.
		MessageWaypointListenerRegistry.register((waypoint, direction, message) -> {
			synchronized (waypoints) {
				waypoints.add((direction == MessagingDirection.Outbound ? "out:" : "in:") + waypoint);
			}
		});
		// A static switch; the finally turns it off again so later tests do not capture latency.
		MessageLatencyManager.captureMsgLatencyStats = true;
		try {
			MessageBusBinding binding = open(ActiveMQJmsProvider.create("activemq", null), "app", config(), ORDERS);
			MessageChannel channel = binding.getMessageChannel(ORDERS);
			channel.join("eu");
			MessageView sent = message("eu", "timed", 1);
			// The origin timestamp set before sending must arrive unchanged on the receiving side.
			sent.setOriginTs(1234);
			channel.send(sent);
			MessageView received = next(MessageView.class);
			assertEquals(1234, received.getOriginTs());
			assertEquals(sent.getPreWireTs(), received.getPreWireTs());
			// The timestamps must not go backwards: pre-wire, post-wire, then pre-deserialize.
			assertTrue(received.getPostWireTs() >= received.getPreWireTs());
			assertTrue(received.getPreDeserializeTs() >= received.getPostWireTs());
			binding.close();
		} finally {
			MessageLatencyManager.captureMsgLatencyStats = false;
		}
		synchronized (waypoints) {
			// Each direction is filtered on its own, so the check does not depend on how inbound
			// and outbound calls interleave.
			assertEquals(List.of("out:s1", "out:s2", "out:w1", "out:w2"),
					waypoints.stream().filter(w -> w.startsWith("out:")).toList());
			assertEquals(List.of("in:r", "in:d1"), waypoints.stream().filter(w -> w.startsWith("in:")).toList());
		}
	}
}
