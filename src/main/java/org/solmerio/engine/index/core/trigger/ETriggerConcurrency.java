package org.solmerio.engine.index.core.trigger;

/**
 * Which other jobs of the same project may run while a trigger runs.
 */
public enum ETriggerConcurrency {

	/** The trigger may run in parallel to any job it has no store conflict with. */
	PARALLEL,

	/** The trigger runs alone: no other job of the project runs at the same time. */
	ISOLATED,

	/** Like {@link #ISOLATED}, but the trigger is preferred over all other jobs. */
	PRIORITY_FULLY_ISOLATED,

	/** The trigger runs isolated from other jobs of the project, as a rollback does. */
	ROLLBACK_ISOLATED,

	/** No other job writing to the trigger's output stores runs at the same time. */
	OUTPUT_ISOLATED,

	/** A maintenance trigger that is not bound to a project. */
	MAINTENANCE
}
