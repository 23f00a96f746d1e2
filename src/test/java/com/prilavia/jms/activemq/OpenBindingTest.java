/*
 * Tests how an ActiveMQ message bus binding opens: the client IDs given to pooled connections, the
 * retrying of refused connections at configured intervals, and permanent failures (missing
 * settings, a rejected password) that fail at once without retries. The helpers open each binding
 * against the inherited embedded broker and read back the connection IDs that broker holds.
 * Because clientIds reports every client of that shared broker, each scenario closes its binding
 * before the next one opens.
 */
package com.prilavia.jms.activemq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.jms.JmsTestBase;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusBindingFailedEvent;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaPermanentException;

import java.net.ServerSocket;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.Connection;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.command.ConnectionInfo;
import org.junit.jupiter.api.Test;

class OpenBindingTest extends JmsTestBase {
	private static final MessageChannelDescriptor ORDERS = new MessageChannelDescriptor("orders", (short) 1,
			MessageChannel.Qos.BestEffort);

	/**
	 * Config arguments alternate key then value and are handed to the base class's config helper.
	 */
	private MessageBusBinding open(String user, String... config) {
		return open(ActiveMQJmsProvider.create("activemq", null), user, config(config), ORDERS);
	}

	/**
	 * The TreeSet gives a sorted, duplicate-free view, so it compares equal to Set.of regardless
	 * of order.
	 */
	private static Set<String> clientIds() throws Exception {
		Set<String> ids = new TreeSet<>();
		for (Connection connection : broker.getBroker().getClients()) {
			ids.add(connection.getConnectionId());
		}
		return ids;
	}

	@Test
	void clientIdsOfThePooledConnections() throws Exception {
		MessageBusBinding binding = open("app", "connection_pool_size", "2", "sessions_per_connection", "2");
		// A pool size of 2 opens two connections, with IDs ending in 1 and 2.
		assertEquals(Set.of("X-SMA-bus-app-1", "X-SMA-bus-app-2"), clientIds());
		binding.close();
		binding = open("app", "use_legacy_client_id", "true");
		assertEquals(Set.of("app-bus-1"), clientIds());
		binding.close();
		binding = open("app", "client_id", "mine");
		assertEquals(Set.of("mine-1"), clientIds());
		binding.close();
		binding = open("app", "set_client_id", "false");
		// With set_client_id false, the broker assigns its own ID, which starts with "ID:".
		assertTrue(clientIds().iterator().next().startsWith("ID:"), clientIds().toString());
		binding.close();
	}

	@Test
	void retriesThenFailsRecoverably() throws Exception {
		int port;
		// Binding port 0 and closing the socket at once yields a port nothing listens on, so every
		// connection attempt is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String nowhere = "tcp://localhost:" + port;
		long start = System.nanoTime();
		String trace = traceOf(() -> assertFalse(assertThrows(SmaException.class, () -> open("app", "Address", nowhere,
				"connection_open_retry_count", "2", "connection_open_retry_interval", "250ms"))
				instanceof SmaPermanentException));
		// A retry count of 2 means 3 attempts with two 250 ms waits between them, so at least 500
		// ms must pass.
		assertTrue(System.nanoTime() - start >= 500_000_000L);
		// With limit -1, split keeps trailing empty pieces, so pieces minus one counts the warning
		// lines: one per attempt, 3 here.
		assertEquals(3, trace.split("\\[WARNING\\].*connection attempt \\d of 3 failed", -1).length - 1, trace);
		// a bare number is seconds; nothing below 250 ms is used
		for (String[] interval : new String[][] { { "1", "1000" }, { "10ms", "250" } }) {
			// A retry count of 1 gives one wait: "1" must take at least 1000 ms and "10ms" at
			// least the 250 ms floor.
			start = System.nanoTime();
			traceOf(() -> assertThrows(SmaException.class, () -> open("app", "Address", nowhere,
					"connection_open_retry_count", "1", "connection_open_retry_interval", interval[0])));
			assertTrue(System.nanoTime() - start >= Long.parseLong(interval[1]) * 1_000_000L, interval[0]);
		}
	}

	@Test
	void permanentFailuresAreNotRetried() throws Exception {
		// Empty Properties lack the 'Address' key, and the error message must name it.
		assertTrue(assertThrows(SmaPermanentException.class, () -> ActiveMQJmsProvider.create("activemq", null)
				.createBinding("app", new MessageBusDescriptor("bus", new Properties(), ORDERS),
						events::add)
				.open()).getMessage().contains("'Address'"));
		assertTrue(assertThrows(SmaPermanentException.class, () -> open("app", "jndi", "true")).getMessage()
				.contains("'jndi_contextfactory'"));

		// A second broker whose plugin refuses any connection whose password is not "secret".
		BrokerService secured = new BrokerService();
		secured.setPersistent(false);
		secured.setUseJmx(false);
		BrokerPlugin passwordCheck = next -> new BrokerFilter(next) {
			@Override
			public void addConnection(ConnectionContext context, ConnectionInfo info) throws Exception {
				if (!"secret".equals(info.getPassword())) {
					throw new SecurityException("User name [" + info.getUserName() + "] or password is invalid.");
				}
				super.addConnection(context, info);
			}
		};
		secured.setPlugins(new BrokerPlugin[] { passwordCheck });
		secured.addConnector("tcp://localhost:0");
		secured.start();
		String securedAddress = secured.getTransportConnectors().get(0).getPublishableConnectString();
		String trace = traceOf(() -> assertInstanceOf(JMSSecurityException.class,
				assertThrows(SmaPermanentException.class, () -> open("app", "Address", securedAddress, "username",
						"admin", "password", "wrong")).getCause()));
		// A security rejection is permanent, so no retry warnings appear in the trace.
		assertFalse(trace.contains("connection attempt"), trace);

		// an asynchronous failure: the broker stops under the binding
		MessageBusBinding binding = open("app", "Address", securedAddress, "username", "admin", "password", "secret");
		((ActiveMQMessageBusBinding) binding).onException(new JMSException("Could not correlate acknowledgment"));
		// The reported acknowledgment exception alone must raise no event; only stopping the
		// broker afterwards must yield a failed event that carries a cause.
		noMoreEvents();
		secured.stop();
		assertNotEquals(null, next(MessageBusBindingFailedEvent.class).getCause());
		binding.close();
	}
}
