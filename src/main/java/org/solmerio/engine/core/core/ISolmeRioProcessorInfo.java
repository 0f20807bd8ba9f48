package org.solmerio.engine.core.core;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * Information and services available to a processor during its execution.
 */
public interface ISolmeRioProcessorInfo {

	/**
	 * Returns a new temporary file for the processor, named after the given file name with the
	 * given extension.
	 */
	CanonicalFile getTempFile(String filename, String extension);

	/** Returns the profiling monitor of the execution. */
	IProfilingMonitor getProfilingMonitor();

	/** Returns the logger of the processor. */
	ISolmeRioLogger getLogger();
}
