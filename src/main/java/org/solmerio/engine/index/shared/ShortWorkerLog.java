package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Short log entry of a job executed by a worker. Its timestamp is the finish time. */
public class ShortWorkerLog extends ShortLogEntryBase {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The id of the worker. */
	@JsonProperty("workerId")
	private final String workerId;

	/** The name of the trigger. */
	@JsonProperty("triggerName")
	private final String triggerName;

	/** The start time of the job. */
	@JsonProperty("startTime")
	private final long startTime;

	/** The number of processors that failed. */
	@JsonProperty("failedProcessors")
	private final int failedProcessors;

	/** The commit analyzed by the job; may be {@code null}. */
	@JsonProperty("analyzedCommit")
	private final CommitDescriptor analyzedCommit;

	/** The size of the input delta of the job. */
	@JsonProperty("inputDeltaSize")
	private final int inputDeltaSize;

	/** Creates the entry. */
	public ShortWorkerLog(String workerId, String projectName, String triggerName, long startTime, long finishTime,
			int failedProcessors, int errorCount, int warningCount, CommitDescriptor analyzedCommit,
			int inputDeltaSize) {
		super(finishTime, errorCount, warningCount, projectName);
		this.workerId = workerId;
		this.triggerName = triggerName;
		this.startTime = startTime;
		this.failedProcessors = failedProcessors;
		this.analyzedCommit = analyzedCommit;
		this.inputDeltaSize = inputDeltaSize;
	}

	/** Returns the worker id. */
	public String getWorkerId() {
		return workerId;
	}

	/** Returns the trigger name. */
	public String getTriggerName() {
		return triggerName;
	}

	/** Returns the start time. */
	public long getStartTime() {
		return startTime;
	}

	/** Returns the finish time (the timestamp). */
	public long getFinishTime() {
		return getTimestamp();
	}

	/** Returns the number of failed processors. */
	public int getFailedProcessors() {
		return failedProcessors;
	}

	/** Returns the analyzed commit, may be {@code null}. */
	public CommitDescriptor getAnalyzedCommit() {
		return analyzedCommit;
	}

	/** Returns the size of the input delta. */
	public int getInputDeltaSize() {
		return inputDeltaSize;
	}
}
