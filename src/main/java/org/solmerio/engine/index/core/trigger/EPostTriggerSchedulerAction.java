package org.solmerio.engine.index.core.trigger;

/**
 * What the scheduler does after a trigger completed.
 */
public enum EPostTriggerSchedulerAction {

	/** Nothing special. */
	NONE,

	/** All pending future jobs of the project are discarded. */
	DISCARD_PENDING_FUTURE_JOBS,

	/** The project has been deleted; its scheduling data is removed. */
	DELETE_PROJECT,

	/** The project is analyzed again from the start. */
	REANALYZE_PROJECT
}
