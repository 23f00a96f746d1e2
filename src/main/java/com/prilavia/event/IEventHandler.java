package com.prilavia.event;

/**
 * The program's handler for everything a binding reports: received messages, message stability,
 * binding failures and inbound handling faults.
 */
public interface IEventHandler {
	/**
	 * Called with each event.
	 */
	void onEvent(Object event);
}
