package com.prilavia.sma;

/**
 * Listens to the waypoints that a message passes on its way out (s1, s2, w1, w2) and in (r, d1).
 */
public interface MessageWaypointListener {
	enum Waypoint {
		/**
		 * s1, s2, w1 and w2 are outbound waypoints; r and d1 are inbound ones.
		 */
		s1, s2, w1, w2, r, d1
	}

	/**
	 * This is a different type from MessageLatencyManager.MessagingDirection; the two cannot be
	 * used in place of each other.
	 */
	enum MessagingDirection {
		Inbound, Outbound
	}

	/**
	 * Called as a message passes the waypoint.
	 *
	 * @param message the message as it stands at that waypoint
	 */
	void onWaypoint(Waypoint waypoint, MessagingDirection direction, Object message);
}
