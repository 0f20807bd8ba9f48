package org.solmerio.engine.index.shared;

/** Commands that can be sent to the scheduler. */
public enum ESchedulerCommand {

	/** Reload the scheduling data (e.g. triggers and jobs) of a project. */
	RELOAD;
}
