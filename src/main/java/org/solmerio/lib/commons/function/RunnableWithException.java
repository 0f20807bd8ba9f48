package org.solmerio.lib.commons.function;

/**
 * A runnable that may throw a checked exception.
 *
 * @param <E>
 *            type of the exception
 */
@FunctionalInterface
public interface RunnableWithException<E extends Exception> {

	/** Runs the code. */
	void run() throws E;
}
