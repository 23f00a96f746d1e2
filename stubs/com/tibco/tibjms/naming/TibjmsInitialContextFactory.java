// Stand-in for the TIBCO EMS client's JNDI context factory, which no registry serves: it hands
// on to ActiveMQ's JNDI context factory and hands out TibjmsTopicConnectionFactory instances for
// the context's provider URL.
package com.tibco.tibjms.naming;

import com.tibco.tibjms.TibjmsTopicConnectionFactory;

import java.util.Hashtable;

import javax.naming.Context;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.jndi.ActiveMQInitialContextFactory;

public class TibjmsInitialContextFactory extends ActiveMQInitialContextFactory {
	@Override
	protected ActiveMQConnectionFactory createConnectionFactory(Hashtable environment) {
		return new TibjmsTopicConnectionFactory((String) environment.get(Context.PROVIDER_URL));
	}
}
