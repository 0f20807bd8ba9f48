package com.melnevo.index.utils;

import java.lang.management.ManagementFactory;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.IMessageBroker;

/**
 * Detects drift between the system clocks of the processes of a (distributed) server. Each process regularly
 * broadcasts its current time via the message broker; every process compares the received times of the other
 * processes with its own clock and logs a warning if they differ by more than a threshold, as time-based logic (e.g.
 * locks, timestamps of commits) relies on synchronized clocks.
 */
public class ClockDriftDetector {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The message channel used to broadcast the current time. */
	private static final String CHANNEL = "clock-drift-detection";

	/** The interval in which the current time is broadcast. */
	private static final long BROADCAST_INTERVAL_MILLIS = 60_000;

	/** The maximal tolerated difference between clocks (including message latency). */
	private static final long MAX_TOLERATED_DRIFT_MILLIS = 10_000;

	/** Separator between process id and time in a message. */
	private static final String SEPARATOR = "|";

	/** The id of this process. */
	private static final String PROCESS_ID = ManagementFactory.getRuntimeMXBean().getName();

	/** Whether the detector has been set up already. */
	private static boolean isSetUp = false;

	/** Utility class. */
	private ClockDriftDetector() {
		// no instances
	}

	/**
	 * Registers the detector with the message broker and starts broadcasting the current time of this process.
	 * Calling this more than once has no further effect.
	 */
	public static synchronized void setup(IMessageBroker messageBroker) {
		if (isSetUp) {
			return;
		}
		isSetUp = true;
		messageBroker.registerListener(CHANNEL, ClockDriftDetector::checkMessage);
		TimerTask task = new TimerTask() {
			/** {@inheritDoc} */
			@Override
			public void run() {
				messageBroker.sendMessage(CHANNEL, PROCESS_ID + SEPARATOR + System.currentTimeMillis());
			}
		};
		new Timer("Clock drift detection", true).scheduleAtFixedRate(task, 0, BROADCAST_INTERVAL_MILLIS);
	}

	/** Compares the time in a received message with the local clock and warns on too large drift. */
	private static void checkMessage(String message) {
		long now = System.currentTimeMillis();
		int separatorIndex = message.lastIndexOf(SEPARATOR);
		if (separatorIndex < 0) {
			return;
		}
		String senderId = message.substring(0, separatorIndex);
		if (PROCESS_ID.equals(senderId)) {
			return;
		}
		long senderTime;
		try {
			senderTime = Long.parseLong(message.substring(separatorIndex + 1));
		} catch (NumberFormatException e) {
			LOGGER.debug("Ignoring malformed clock drift message: " + message);
			return;
		}
		long drift = Math.abs(now - senderTime);
		if (drift > MAX_TOLERATED_DRIFT_MILLIS) {
			LOGGER.warn("Detected a clock drift of " + drift + " ms between this process (" + PROCESS_ID
					+ ") and process " + senderId + ". Please synchronize the system clocks of all servers.");
		}
	}
}
