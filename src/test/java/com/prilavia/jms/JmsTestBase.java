package com.prilavia.jms;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.prilavia.jms.activemq.ActiveMQJmsProvider;
import com.prilavia.jms.tibems.TibcoEmsJmsProvider;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageStabilityEvent;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.MessagingProvider;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.RegionBroker;
import org.apache.activemq.broker.region.TopicRegion;
import org.apache.activemq.util.SubscriptionKey;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Runs an ActiveMQ broker on a free localhost port and collects what the bindings report.
 */
public abstract class JmsTestBase {
	protected static BrokerService broker;
	protected static String address;
	/**
	 * JUnit makes a new instance per test by default, so each test starts with empty queues.
	 */
	protected final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
	protected final BlockingQueue<MessageStabilityEvent> stability = new LinkedBlockingQueue<>();

	@BeforeAll
	static void startBroker() throws Exception {
		broker = new BrokerService();
		// Without persistence, durable subscriptions live in memory for the broker's lifetime.
		// That lifetime is every test of the class.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Port 0 takes a free port; the real address is read back once the broker has started.
		broker.addConnector("tcp://localhost:0");
		broker.start();
		address = broker.getTransportConnectors().get(0).getPublishableConnectString();
	}

	@AfterAll
	static void stopBroker() throws Exception {
		broker.stop();
	}

	/** The provider of the given name: activemq, tibems or else plain jms. */
	protected static MessagingProvider provider(String name) {
		switch (name) {
		case "activemq": return ActiveMQJmsProvider.create(name, null);
		case "tibems": return TibcoEmsJmsProvider.create(name, null);
		// Any other name, "jms" included, gives the plain provider.
		default: return JmsProvider.create(name, null);
		}
	}

	/** The provider config: the broker's Address, then the given name/value pairs. */
	protected static Properties config(String... pairs) {
		Properties config = new Properties();
		config.setProperty("Address", address);
		// Pairs must come in twos, or pairs[i + 1] throws. A later pair overrides an earlier one,
		// Address included.
		for (int i = 0; i < pairs.length; i += 2) {
			config.setProperty(pairs[i], pairs[i + 1]);
		}
		return config;
	}

	/** The name of each durable subscription of the client ID on the broker. */
	protected static Set<String> durableSubscriptions(String clientId) {
		Set<String> names = new TreeSet<>();
		for (SubscriptionKey key : ((TopicRegion) ((RegionBroker) broker.getRegionBroker()).getTopicRegion())
				.getDurableSubscriptions().keySet()) {
			// The broker is shared across tests, so only the given client's subscriptions count.
			if (key.getClientId().equals(clientId)) {
				names.add(key.getSubscriptionName());
			}
		}
		return names;
	}

	/**
	 * Creates, opens and starts a binding of bus "bus" whose handler puts stability events in
	 * {@link #stability} and all others in {@link #events}.
	 */
	protected MessageBusBinding open(MessagingProvider provider, String user, Properties config,
			MessageChannelDescriptor... channels) {
		MessageBusBinding binding = provider.createBinding(user, new MessageBusDescriptor("bus", config, channels),
				event -> {
					// Stability events go to their own queue so that next() and noMoreEvents()
					// never see them.
					if (event instanceof MessageStabilityEvent) {
						stability.add((MessageStabilityEvent) event);
					} else {
						events.add(event);
					}
				});
		binding.open();
		binding.start();
		return binding;
	}

	protected static MessageView message(String key, String text, long sno) {
		MessageView message = new MessageView();
		message.setMessageKey(key);
		message.setPayload(text);
		// Sender 7 and flow 3 are the values the tests assert on receipt.
		message.setMessageSender(7);
		message.setMessageFlow(3);
		message.setMessageSequenceNumber(sno);
		return message;
	}

	/** The next event, which must come within 5 seconds and be of the given type. */
	protected <T> T next(Class<T> type) throws InterruptedException {
		// poll gives null after 5 seconds, which assertInstanceOf fails.
		return assertInstanceOf(type, events.poll(5, TimeUnit.SECONDS));
	}

	/** What the action writes to System.err, where the tracer writes. */
	protected static String traceOf(Runnable action) {
		PrintStream err = System.err;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		// Output from any other thread in this window is captured too. System.err is restored even
		// when the action throws.
		System.setErr(new PrintStream(trace, true));
		try {
			action.run();
		} finally {
			System.setErr(err);
		}
		return trace.toString();
	}

	protected void noMoreEvents() throws InterruptedException {
		// Only catches events that arrive within 500 ms.
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));
	}
}
