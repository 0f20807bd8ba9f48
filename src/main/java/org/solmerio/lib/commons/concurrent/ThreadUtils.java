package org.solmerio.lib.commons.concurrent;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Utility methods for threads. */
public class ThreadUtils {

	/**
	 * Sleeps for the given number of milliseconds. If the thread is interrupted, the sleep ends
	 * early and the interrupt flag of the thread is set again, so callers can still see it.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Sleeps for the given duration, checking in the given interval whether the sleep should be
	 * canceled. Returns true if the full duration was slept, false if it was canceled.
	 */
	public static boolean cancelableSleep(Duration duration, Duration pollInterval, BooleanSupplier isCanceled)
			throws InterruptedException {
		long end = System.nanoTime() + duration.toNanos();
		while (true) {
			if (isCanceled.getAsBoolean()) {
				return false;
			}
			long remainingNanos = end - System.nanoTime();
			if (remainingNanos <= 0) {
				return true;
			}
			long sleepMillis = Math.max(1, Math.min(pollInterval.toMillis(), remainingNanos / 1_000_000));
			Thread.sleep(sleepMillis);
		}
	}
}
