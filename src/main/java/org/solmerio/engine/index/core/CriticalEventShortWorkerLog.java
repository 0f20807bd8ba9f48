package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ShortWorkerLog;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The short log entry of a critical job (e.g. deleting or analyzing a project again), with the
 * reason it was scheduled.
 */
public class CriticalEventShortWorkerLog extends ShortWorkerLog {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Why the job was scheduled. */
	@JsonProperty("schedulingReason")
	private final String schedulingReason;

	/** Constructor. */
	public CriticalEventShortWorkerLog(String workerId, String projectName, String triggerName, long startTime,
			long finishTime, int failedProcessors, int errorCount, int warningCount, CommitDescriptor analyzedCommit,
			int inputDeltaSize, String schedulingReason) {
		super(workerId, projectName, triggerName, startTime, finishTime, failedProcessors, errorCount, warningCount,
				analyzedCommit, inputDeltaSize);
		this.schedulingReason = schedulingReason;
	}

	/** Returns why the job was scheduled. */
	public String getSchedulingReason() {
		return schedulingReason;
	}
}
