package org.solmerio.engine.index.run.shutdown;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Coordinates a clean shutdown of the process: waits until no {@link ShutdownLock} is inside its
 * no-shutdown region, then runs the registered shutdown hooks (in the order they were added) and
 * ends the process. The hooks also run when the JVM is ended from outside (e.g. by a signal).
 */
public class ShutdownManager {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The longest time to wait for locks to leave their no-shutdown region. */
	private static final long MAX_LOCK_WAIT_MILLIS = 5 * 60 * 1000L;

	/** The singleton instance. */
	private static ShutdownManager instance;

	/** The registered hooks. */
	private final List<Runnable> shutdownHooks = new ArrayList<>();

	/** All locks handed out. */
	private final List<ShutdownLock> locks = new ArrayList<>();

	/** Whether a shutdown has been started. */
	private boolean shutdownInProgress = false;

	/** Whether the hooks have been run. */
	private boolean hooksRun = false;

	/** Constructor. */
	private ShutdownManager() {
		Runtime.getRuntime().addShutdownHook(new Thread(this::prepareShutdown, "Shutdown manager"));
	}

	/** Returns the singleton instance. */
	public static synchronized ShutdownManager getInstance() {
		if (instance == null) {
			instance = new ShutdownManager();
		}
		return instance;
	}

	/** Adds a hook that is run on shutdown. */
	public synchronized void addShutdownHook(Runnable hook) {
		shutdownHooks.add(hook);
	}

	/** Returns a new lock whose no-shutdown region delays the shutdown. */
	public synchronized ShutdownLock obtainShutdownLock() {
		ShutdownLock lock = new ShutdownLock(this);
		locks.add(lock);
		return lock;
	}

	/** Shuts the process down with exit code 0. */
	public void shutdown() {
		shutdown(0);
	}

	/** Shuts the process down cleanly with the given exit code. */
	public void shutdown(int exitCode) {
		LOGGER.info("Shutting down with exit code " + exitCode);
		prepareShutdown();
		System.exit(exitCode);
	}

	/** Returns whether a shutdown has been started. */
	/* package */ synchronized boolean isShutdownInProgress() {
		return shutdownInProgress;
	}

	/**
	 * Blocks new no-shutdown regions, waits for the current ones to end (at most
	 * {@link #MAX_LOCK_WAIT_MILLIS}) and runs the hooks once.
	 */
	private void prepareShutdown() {
		List<Runnable> hooks;
		synchronized (this) {
			if (hooksRun) {
				return;
			}
			shutdownInProgress = true;
			long deadline = System.currentTimeMillis() + MAX_LOCK_WAIT_MILLIS;
			while (isAnyLockInNoShutdownRegion()) {
				long remaining = deadline - System.currentTimeMillis();
				if (remaining <= 0) {
					LOGGER.warn("Shutting down although work is still in a no-shutdown region.");
					break;
				}
				try {
					wait(remaining);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			hooksRun = true;
			hooks = new ArrayList<>(shutdownHooks);
		}

		for (Runnable hook : hooks) {
			try {
				hook.run();
			} catch (RuntimeException e) {
				LOGGER.error("Shutdown hook failed: " + e.getMessage(), e);
			}
		}
	}

	/** Returns whether any lock is inside its no-shutdown region. Called with the monitor held. */
	private boolean isAnyLockInNoShutdownRegion() {
		for (ShutdownLock lock : locks) {
			if (lock.isInNoShutdownRegion()) {
				return true;
			}
		}
		return false;
	}
}
