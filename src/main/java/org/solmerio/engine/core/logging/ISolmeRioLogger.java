package org.solmerio.engine.core.logging;

import org.solmerio.lib.commons.logging.ILogger;

/**
 * The logger of processors, services and triggers. Its messages are recorded with the execution
 * they belong to.
 */
public interface ISolmeRioLogger extends ILogger {
	// no additional methods
}
