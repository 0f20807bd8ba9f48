package org.solmerio.engine.index.run.shutdown;

/**
 * A thread that repeats its {@link #loop()} until the process shuts down (see
 * {@link ShutdownManager}).
 */
public abstract class ShutdownManagerAwareThread extends Thread {

	/** Runs {@link #loop()} until a shutdown has been started. */
	@Override
	public final void run() {
		ShutdownManager manager = ShutdownManager.getInstance();
		while (!manager.isShutdownInProgress()) {
			loop();
		}
	}

	/** One iteration of the thread's work. */
	protected abstract void loop();
}
