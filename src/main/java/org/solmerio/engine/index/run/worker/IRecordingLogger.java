package org.solmerio.engine.index.run.worker;

import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.core.logging.LoggingEventTransport;

/**
 * A logger that records the logged messages, so they can be stored with the job or service call
 * that logged them.
 */
public interface IRecordingLogger extends ISolmeRioLogger {

	/** Returns the number of recorded messages of the given level. */
	int getMessageCount(ELogLevel level);

	/** Returns the recorded messages in the order they were logged. */
	List<LoggingEventTransport> getMessages();
}
