package org.solmerio.engine.commons;

import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.logging.ISolmeRioLogger;

/**
 * Base class of processors. Before {@link #process()} is called, the executing driver passes the
 * processor information with {@link #init(ISolmeRioProcessorInfo)}.
 */
public abstract class SolmeRioProcessorBase implements ISolmeRioProcessor {

	/** The information and services of the current execution. */
	private ISolmeRioProcessorInfo processorInfo;

	/** Sets the information and services of the current execution. */
	public void init(ISolmeRioProcessorInfo processorInfo) {
		this.processorInfo = processorInfo;
	}

	/** Returns the information and services of the current execution. */
	protected ISolmeRioProcessorInfo getProcessorInfo() {
		if (processorInfo == null) {
			throw new IllegalStateException(getClass().getName() + " was not initialized with its processor info");
		}
		return processorInfo;
	}

	/** Returns the profiling monitor of the current execution. */
	protected IProfilingMonitor getProfilingMonitor() {
		return getProcessorInfo().getProfilingMonitor();
	}

	/** Returns the logger of the current execution. */
	protected ISolmeRioLogger getLogger() {
		return getProcessorInfo().getLogger();
	}
}
