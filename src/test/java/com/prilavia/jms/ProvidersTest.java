/*
 * Checks that each provider reaches the broker through its own connection factory and through one
 * found by JNDI. It also checks that the EMS provider refuses a JNDI factory of another class, and
 * that an address of another scheme is accepted. Every case opens a binding through JmsTestBase
 * and, where it can, sends one message on a BestEffort channel and reads it back.
 */
package com.prilavia.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannel.Qos;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.SmaPermanentException;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Each provider's connection-factory path: its own factory, or one looked up through JNDI.
 */
class ProvidersTest extends JmsTestBase {
	private static final MessageChannelDescriptor ORDERS = new MessageChannelDescriptor("orders", (short) 1, Qos.BestEffort);

	private static Properties jndi(String contextFactory) {
		// The JNDI options name the context factory, the principal and credentials, and the name
		// looked up for the connection factory.
		return config("jndi", "true", "jndi_contextfactory", contextFactory, "jndi_principal", "admin",
				"jndi_credentials", "secret", "jndi_connectionfactory", "TopicConnectionFactory");
	}

	@ParameterizedTest
	@CsvSource({ "tibems,", "tibems,com.tibco.tibjms.naming.TibjmsInitialContextFactory",
			"activemq,org.apache.activemq.jndi.ActiveMQInitialContextFactory", "jms,",
			"jms,org.apache.activemq.jndi.ActiveMQInitialContextFactory" })
	void roundTrip(String name, String contextFactory) throws Exception {
		// An empty second CSV column arrives as null and selects the provider's own factory with a
		// direct address.
		Properties config = contextFactory != null ? jndi(contextFactory)
				// the EMS binding takes the address without tcp:// too
				: config("Address", name.equals("tibems") ? address.substring("tcp://".length()) : address);
		MessageBusBinding binding = open(provider(name), name, config, ORDERS);
		MessageChannel channel = binding.getMessageChannel(ORDERS);
		channel.join("eu");
		channel.send(message("eu", "hello " + name, 1));
		MessageView received = next(MessageView.class);
		// The received payload, serialized to bytes, must be the UTF-8 of the text that was sent.
		assertEquals("hello " + name, new String(received.serializeToByteArray(), StandardCharsets.UTF_8));
		binding.close();
	}

	@Test
	void emsRefusesAJndiFactoryOfAnotherKind() {
		// Opening must fail with a permanent exception whose message names the factory class the
		// EMS provider needs.
		SmaPermanentException refused = assertThrows(SmaPermanentException.class, () -> open(provider("tibems"),
				"tibems", jndi("org.apache.activemq.jndi.ActiveMQInitialContextFactory"), ORDERS));
		assertTrue(refused.getMessage().contains("not an instanceof TibjmsTopicConnectionFactory"), refused.getMessage());
	}

	@ParameterizedTest
	@ValueSource(strings = { "activemq", "tibems" })
	void anAddressOfAnotherSchemeIsKept(String name) {
		// failover: is ActiveMQ's scheme; the EMS stand-in hands its address on to ActiveMQ
		open(provider(name), name, config("Address", "failover:(" + address + ")", "connection_open_retry_count", "0"),
				ORDERS).close();
	}
}
