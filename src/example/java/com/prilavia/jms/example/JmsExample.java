/*
 * Runs the bus end to end against an in-process ActiveMQ broker that keeps nothing on disk: it
 * picks a provider by the first argument, binds to bus 'example' with one 'orders' channel, joins
 * under each message's key, then sends every key=text argument. Each received message counts down
 * a latch that the main thread waits on for up to 10 seconds. The binding is opened, then started,
 * before its channel is fetched, joined and used.
 */
package com.prilavia.jms.example;

import com.prilavia.event.IEventHandler;
import com.prilavia.jms.JmsProvider;
import com.prilavia.jms.activemq.ActiveMQJmsProvider;
import com.prilavia.jms.tibems.TibcoEmsJmsProvider;
import com.prilavia.sma.InboundMessageHandlingFaultEvent;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusBindingFailedEvent;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageStabilityEvent;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.MessagingProvider;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;

/**
 * Does the part of a program that uses a provider: sends messages on a channel of bus 'example'
 * and prints what its event handler receives. An ActiveMQ broker runs in-process.
 * <p>
 * Arguments: the provider (activemq, tibems or jms), the channel QoS (BestEffort or Guaranteed),
 * then one or more key=text messages.
 */
public final class JmsExample {
	public static void main(String[] args) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://localhost:0");
		broker.start();

		MessagingProvider provider;
		switch (args[0]) {
		case "activemq": provider = ActiveMQJmsProvider.create("activemq", new Properties()); break;
		case "tibems": provider = TibcoEmsJmsProvider.create("tibems", new Properties()); break;
		case "jms": provider = JmsProvider.create("jms", new Properties()); break;
		default: throw new IllegalArgumentException("unknown provider '" + args[0] + "'");
		}
		// valueOf is case-sensitive, so anything but exactly BestEffort or Guaranteed throws
		// IllegalArgumentException.
		MessageChannel.Qos qos = MessageChannel.Qos.valueOf(args[1]);
		Properties config = new Properties();
		config.setProperty("Address", broker.getTransportConnectors().get(0).getPublishableConnectString());
		// The binding's constructor reads this once and otherwise defaults it to false.
		config.setProperty("set_key_on_receipt", "true");
		// Id 1 is not 32767, so this channel is never the catch-all channel.
		MessageChannelDescriptor orders = new MessageChannelDescriptor("orders", (short) 1, qos);

		// One count per message argument, e.g. 'activemq Guaranteed a=1 b=2' gives 2; with no
		// messages it is 0 and await returns at once.
		CountDownLatch received = new CountDownLatch(args.length - 2);
		IEventHandler handler = event -> {
			if (event instanceof MessageView) {
				MessageView message = (MessageView) event;
				System.out.println("received key=" + message.getMessageKey() + " text="
						+ new String(message.serializeToByteArray(), StandardCharsets.UTF_8) + " sno="
						+ message.getMessageSequenceNumber());
				// Only Guaranteed messages are acknowledged.
				if (qos == MessageChannel.Qos.Guaranteed) {
					message.acknowledge();
				}
				received.countDown();
			} else if (event instanceof MessageStabilityEvent) {
				MessageStabilityEvent stability = (MessageStabilityEvent) event;
				System.out.println("stable sno=" + stability.getMessage().getMessageSequenceNumber() + " status="
						+ stability.getStatus());
			} else if (event instanceof InboundMessageHandlingFaultEvent) {
				InboundMessageHandlingFaultEvent fault = (InboundMessageHandlingFaultEvent) event;
				System.out.println("fault on " + fault.getDestination() + ": " + fault.getCause());
			} else if (event instanceof MessageBusBindingFailedEvent) {
				System.out.println("binding failed: " + ((MessageBusBindingFailedEvent) event).getCause());
			}
		};

		// The binding comes back unopened, so open and then start must run before it is used.
		MessageBusBinding binding = provider.createBinding("example-user",
				new MessageBusDescriptor("example", config, orders), handler);
		try {
			binding.open();
			binding.start();
			MessageChannel channel = binding.getMessageChannel(orders);
			String[] keys = new String[args.length - 2];
			for (int i = 0; i < keys.length; i++) {
				// The key is the text before the first '=', e.g. 'x/y=hi' gives 'x/y'; an argument
				// without '=' throws StringIndexOutOfBoundsException.
				keys[i] = args[i + 2].substring(0, args[i + 2].indexOf('='));
			}
			// Joining before sending lets inbound dispatch find a joined channel when the messages
			// come back.
			channel.join(keys);
			for (int i = 0; i < keys.length; i++) {
				MessageView message = new MessageView();
				message.setMessageKey(keys[i]);
				// The payload is everything after the first '=', e.g. 'a=b=c' gives 'b=c'.
				message.setPayload(args[i + 2].substring(keys[i].length() + 1));
				// Sequence numbers run 1 to n in argument order.
				message.setMessageSequenceNumber(i + 1);
				channel.send(message);
			}
			if (!received.await(10, TimeUnit.SECONDS)) {
				throw new IllegalStateException(received.getCount() + " message(s) did not come back");
			}
			channel.leave();
			channel.close();
		} finally {
			binding.close();
			broker.stop();
		}
		System.out.println("all " + (args.length - 2) + " message(s) came back");
	}
}
