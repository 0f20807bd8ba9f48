package org.solmerio.engine.index.run.shutdown;

/**
 * Protects a region of work (e.g. writing the results of a job) from being cut off by a shutdown.
 * While a lock is inside its no-shutdown region, the {@link ShutdownManager} waits before it shuts
 * down; once a shutdown started, the region can no longer be entered. Obtained from
 * {@link ShutdownManager#obtainShutdownLock()}.
 */
public class ShutdownLock {

	/** The manager this lock belongs to. */
	private final ShutdownManager manager;

	/** Whether the owner is inside the no-shutdown region. */
	private boolean inNoShutdownRegion = false;

	/** Constructor. */
	/* package */ ShutdownLock(ShutdownManager manager) {
		this.manager = manager;
	}

	/**
	 * Enters the no-shutdown region. If a shutdown is already in progress, this blocks until the
	 * process ends, so no new protected work starts.
	 */
	public void enterNoShutdownRegion() {
		synchronized (manager) {
			while (manager.isShutdownInProgress()) {
				try {
					manager.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			inNoShutdownRegion = true;
		}
	}

	/** Leaves the no-shutdown region, allowing a pending shutdown to continue. */
	public void exitNoShutdownRegion() {
		synchronized (manager) {
			inNoShutdownRegion = false;
			manager.notifyAll();
		}
	}

	/** Returns whether the owner is inside the no-shutdown region. */
	public boolean isInNoShutdownRegion() {
		synchronized (manager) {
			return inNoShutdownRegion;
		}
	}
}
