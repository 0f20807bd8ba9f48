package org.solmerio.engine.core.cancel;

/**
 * Something whose execution may be canceled from outside. Long running operations poll it and stop
 * when it reports cancellation.
 */
@FunctionalInterface
public interface ICancelable {

	/** Returns whether the execution has been canceled. */
	boolean isCanceled();

	/** Throws an {@link ExecutionCanceledException} if the execution has been canceled. */
	default void verifyNotCanceled() throws ExecutionCanceledException {
		if (isCanceled()) {
			throw new ExecutionCanceledException("Execution has been canceled");
		}
	}

	/** Returns an instance that is never canceled. */
	static ICancelable neverCanceled() {
		return () -> false;
	}
}
