/*
 * Adapts the generic JMS bus binding to ActiveMQ: it builds the connection factory directly or
 * through JNDI, creates ActiveMQ channels, and maps each quality-of-service level to a delivery
 * and acknowledgement mode. Guaranteed means persistent delivery with per-message acknowledgement,
 * while best effort means non-persistent delivery with automatic acknowledgement.
 */
package com.prilavia.jms.activemq;

import com.prilavia.event.IEventHandler;
import com.prilavia.jms.JmsBindingProperties;
import com.prilavia.jms.JmsMessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaPermanentException;
import com.prilavia.trace.Tracer;

import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TopicConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQSession;

/**
 * ActiveMQ Binding.
 */
final class ActiveMQMessageBusBinding extends JmsMessageBusBinding {

	/**
	 * Creates an instance of ActiveMQMessageBusBinding
	 * 
	 * @param userName
	 *            The user name.
	 * @param descriptor
	 *            The bus descriptor.
	 * @param eventHandler
	 *            The event handler.
	 * @throws SmaException
	 *             If an error occurs creating the binding.
	 */
	ActiveMQMessageBusBinding(final String userName, final MessageBusDescriptor descriptor, final IEventHandler eventHandler) throws SmaException {
		super(userName, descriptor, eventHandler);
	}

	@Override
	protected MessageChannel doGetMessageChannel(final MessageChannelDescriptor descriptor) throws SmaException {
		if(tracer.debug) {
			tracer.log(tracePrefix + "Creating new channel '" + descriptor.getName() + "'.", Tracer.Level.DEBUG);
		}
		return new ActiveMQMessageChannel(descriptor, this);
	}

	@Override
	protected TopicConnectionFactory createTopicConnectionFactory(String address, final Properties providerConfig) throws Exception {
		if (!address.contains("://")) address = "tcp://" + address;
		if (jndi) {
			final TopicConnectionFactory rc =  super.createTopicConnectionFactory(address, providerConfig);
			// A JNDI lookup can return any factory type, so one that is not ActiveMQ's is rejected
			// with a permanent error instead of being used.
			if(!(rc instanceof ActiveMQConnectionFactory)) throw new SmaPermanentException("Factory loaded via JNDI is not an instanceof ActiveMQConnectionFactory. Found: " + rc.getClass().getName());
			return rc;
		} else {
			// Without JNDI, the factory gets the binding's user name, the password from the
			// provider configuration and the normalized address.
			return new ActiveMQConnectionFactory(
				userName,
				providerConfig.getProperty(JmsBindingProperties.PROP_PASSWORD),
				address
			);
		}
	}

	@Override
	protected final boolean supportsGuaranteedQos(){
		return true;		
	}
	
	@Override
	protected final int getDeliveryMode(final MessageChannel.Qos qos){
		switch(qos){
		case BestEffort: 	return DeliveryMode.NON_PERSISTENT;
		case Guaranteed: 	return DeliveryMode.PERSISTENT;
		}
		// Any other Qos constant falls back to non-persistent delivery.
		return DeliveryMode.NON_PERSISTENT;
	}
	
	@Override
	protected final int getAcknowledgementMode(final MessageChannel.Qos qos) {
		switch(qos) {
		case BestEffort: 	return Session.AUTO_ACKNOWLEDGE; 
		// Individual acknowledgement confirms only that message, not every earlier message of the
		// session.
		case Guaranteed: 	return ActiveMQSession.INDIVIDUAL_ACKNOWLEDGE;
		}
		return Session.AUTO_ACKNOWLEDGE;
	}
	
	@Override
	public final void onException(final JMSException e) {		
		// Acknowledgement correlation failures reported by the broker are only traced at debug
		// level, and every other exception, including one with a null message, goes on to the base
		// handler.
		if (e.getMessage() != null && e.getMessage().startsWith("Could not correlate")) {
			if(tracer.debug) {
				tracer.log(tracePrefix + "Ignoring ack correlation error [" + e.toString() + "]", Tracer.Level.DEBUG);
			}
			return;
		}

		super.onException(e);		
	}
}
