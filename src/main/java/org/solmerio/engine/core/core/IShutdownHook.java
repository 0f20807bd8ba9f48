package org.solmerio.engine.core.core;

/**
 * Code that is run when the processor execution that registered it ends.
 */
@FunctionalInterface
public interface IShutdownHook {

	/** Runs the hook. */
	void run();
}
