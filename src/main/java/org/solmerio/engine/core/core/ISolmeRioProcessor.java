package org.solmerio.engine.core.core;

/**
 * A processor: a step of an analysis configured with parameters (see
 * {@link ASolmeRioParameter}, {@link ASolmeRioFieldParameter}) and executed once.
 */
public interface ISolmeRioProcessor {

	/** Executes the processor and returns its result (may be <code>null</code>). */
	Object process() throws SolmeRioException;
}
