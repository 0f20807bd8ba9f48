package org.solmerio.engine.core.logging;

import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;

/**
 * Constants and helpers for logging.
 */
public class LoggingUtils {

	/**
	 * Marker for log messages about interactions with external systems (e.g. comments or votes
	 * posted to a code review platform), so they can be routed to a separate log.
	 */
	public static final Marker INTERACTION = MarkerManager.getMarker("INTERACTION");
}
