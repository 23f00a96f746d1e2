/*
 * Keeps its listeners in one static list for the whole process; dispatch calls each in
 * registration order on the caller's thread.
 */
package com.prilavia.sma;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registered waypoint listeners.
 */
public final class MessageWaypointListenerRegistry {
	/**
	 * Copy-on-write lets register run during a dispatch, which sees the list as it was when it
	 * began.
	 */
	private static final List<MessageWaypointListener> listeners = new CopyOnWriteArrayList<>();

	private MessageWaypointListenerRegistry() {
	}

	public static void register(MessageWaypointListener listener) {
		listeners.add(listener);
	}

	/**
	 * Hands the waypoint to each registered listener.
	 */
	public static void dispatch(MessageWaypointListener.Waypoint waypoint,
			MessageWaypointListener.MessagingDirection direction, Object message) {
		for (MessageWaypointListener listener : listeners) {
			listener.onWaypoint(waypoint, direction, message);
		}
	}
}
