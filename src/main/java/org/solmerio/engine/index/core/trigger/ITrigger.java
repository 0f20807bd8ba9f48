package org.solmerio.engine.index.core.trigger;

import java.util.Set;

/**
 * A trigger: a unit of work that the scheduler assigns to workers as jobs. The scheduler uses the
 * information given here to decide which jobs may run at the same time.
 */
public interface ITrigger {

	/** Returns which other jobs of the project may run while this trigger runs. */
	ETriggerConcurrency getConcurrency();

	/**
	 * Returns the index for ordering jobs that are ready at the same time. Jobs with a lower index
	 * are executed first.
	 */
	int getExecutionOrderIndex();

	/** Returns whether the trigger is executed again until it produces no further output. */
	boolean isRunToExhaustion();

	/** Returns whether the input deltas of several pending jobs may be merged into one job. */
	boolean isMergeInputDeltas();

	/** Returns whether the trigger is executed periodically. */
	boolean isPeriodic();

	/** Returns whether the trigger is scheduled again when it failed. */
	boolean isRescheduleOnError();

	/** Returns the delay before a failed job of the trigger is executed again. */
	int getRescheduleDelaySeconds();

	/** Sets the delay before a failed job of the trigger is executed again. */
	void setRescheduleDelaySeconds(int seconds);

	/**
	 * Returns the time (milliseconds since the epoch) before which no job of the trigger is executed, as the delay set
	 * after a failed job demands; 0 if the trigger does not wait.
	 */
	default long getRescheduleDueTimeMillis() {
		return 0;
	}

	/** Returns the names of the stores read by the trigger. */
	Set<String> getReadStores();

	/** Returns the names of the stores whose state of the previous revision is read. */
	Set<String> getReadOnlyPreviousStores();

	/** Returns the names of the stores written by the trigger. */
	Set<String> getWriteStores();

	/**
	 * Returns the names of the stores written by this trigger or by triggers scheduled by the
	 * trigger's output.
	 */
	Set<String> getTransitiveWriteStores();

	/**
	 * Returns the names of the stores written transitively that block reads of other jobs until
	 * the writes are done.
	 */
	Set<String> getTransitiveWriteBlockingReadStores();

	/** Returns the names of the written stores that block jobs of other commits. */
	Set<String> getCrossCommitBlockingWriteStores();

	/** Returns what the scheduler does after the trigger completed. */
	EPostTriggerSchedulerAction getPostTriggerSchedulerAction();

	/** Returns the expected cost of a single execution. */
	ETriggerCost getExpectedCost();

	/** Returns the expected cost of the trigger and the work it causes. */
	int getExpectedOverallCost();

	/** Returns whether pending jobs of the trigger are kept when the project is rolled back. */
	boolean preserveInCaseOfRollback();

	/**
	 * Returns whether a job of the trigger may write results that conflict with jobs of other commits (and thus may
	 * require a rollback). Triggers that only work on data of their own job return false.
	 */
	default boolean canCauseSchedulingConflicts() {
		return true;
	}
}
