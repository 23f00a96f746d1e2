// Stand-in for the TIBCO EMS client's constants, which no registry serves: it hands on to
// ActiveMQ.
package com.tibco.tibjms;

import org.apache.activemq.ActiveMQSession;

public final class Tibjms {
	/**
	 * Acknowledges one message on its own: ActiveMQ's individual acknowledgement mode.
	 */
	public static final int EXPLICIT_CLIENT_ACKNOWLEDGE = ActiveMQSession.INDIVIDUAL_ACKNOWLEDGE;

	private Tibjms() {
	}
}
