// Stand-in for the TIBCO EMS client's topic connection factory, which no registry serves: it
// hands on to ActiveMQ, so an ActiveMQ broker plays the EMS server.
package com.tibco.tibjms;

import org.apache.activemq.ActiveMQConnectionFactory;

public class TibjmsTopicConnectionFactory extends ActiveMQConnectionFactory {
	public TibjmsTopicConnectionFactory(String url) {
		super(url);
	}
}
