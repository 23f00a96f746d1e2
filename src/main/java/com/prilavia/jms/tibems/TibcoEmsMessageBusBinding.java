/*
 * Adapts the generic JMS bus binding to Tibco EMS: it builds the connection factory directly or
 * through JNDI, creates EMS channels, and maps each quality-of-service level to a delivery and
 * acknowledgement mode. Guaranteed means persistent delivery with explicit per-message client
 * acknowledgement, while best effort means non-persistent delivery with automatic acknowledgement.
 */
package com.prilavia.jms.tibems;

import com.prilavia.event.IEventHandler;
import com.prilavia.jms.JmsMessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaPermanentException;
import com.prilavia.trace.Tracer;
import com.tibco.tibjms.TibjmsTopicConnectionFactory;

import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.Session;
import javax.jms.TopicConnectionFactory;

/**
 * Tibco EMS Binding.
 */
final class TibcoEmsMessageBusBinding extends JmsMessageBusBinding {

	/**
	 * Creates an instance of TibcoEmsMessageBusBinding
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
	TibcoEmsMessageBusBinding(final String userName, final MessageBusDescriptor descriptor, final IEventHandler eventHandler) throws SmaException {
		super(userName, descriptor, eventHandler);
	}

	@Override
	protected MessageChannel doGetMessageChannel(final MessageChannelDescriptor descriptor) throws SmaException {
		if(tracer.debug) {
			tracer.log(tracePrefix + "Creating new channel '" + descriptor.getName() + "'.", Tracer.Level.DEBUG);
		}
		return new TibcoEmsMessageChannel(descriptor, this);
	}

	
	@Override
	protected TopicConnectionFactory createTopicConnectionFactory(String address, final Properties providerConfig) throws Exception {
		if (!address.contains("://")) address = "tcp://" + address;
		if (jndi) {
			final TopicConnectionFactory rc =  super.createTopicConnectionFactory(address, providerConfig);
			// A JNDI lookup may yield another factory type, which is rejected with a permanent
			// error instead of being used.
			if(!(rc instanceof TibjmsTopicConnectionFactory)) throw new SmaPermanentException("Factory loaded via JNDI is not an instanceof TibjmsTopicConnectionFactory. Found: " + rc.getClass().getName());
			return rc;
		} else {
			// Without JNDI only the normalized address goes into the factory, and no credentials
			// are set here.
			return new TibjmsTopicConnectionFactory(address);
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
		return DeliveryMode.NON_PERSISTENT;
	}
	
	@Override
	protected final int getAcknowledgementMode(final MessageChannel.Qos qos) {
		switch(qos) {
		case BestEffort: 	return Session.AUTO_ACKNOWLEDGE; 
		// Explicit client acknowledgement confirms each message on its own rather than everything
		// received earlier in the session.
		case Guaranteed: 	return com.tibco.tibjms.Tibjms.EXPLICIT_CLIENT_ACKNOWLEDGE;
		}
		return Session.AUTO_ACKNOWLEDGE;
	}
}
