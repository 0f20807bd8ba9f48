package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.core.logging.LoggingEventTransport;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The details of a job execution on a worker: the logged messages, the final state of the executed
 * block, the input deltas (kept for failed jobs) and why the job was scheduled.
 */
public class DetailedWorkerLog extends DetailedLogEntryBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The final state of the executed block. */
	@JsonProperty("instanceState")
	private final EInstanceState instanceState;

	/** The input deltas, or null if not kept. */
	@JsonProperty("inputDeltas")
	private final ArrayList<KeyDelta> inputDeltas;

	/** Why the job was scheduled. */
	@JsonProperty("schedulingReason")
	private final String schedulingReason;

	/** Constructor. The input deltas may be null. */
	public DetailedWorkerLog(long timestamp, List<LoggingEventTransport> loggingEvents, EInstanceState instanceState,
			List<KeyDelta> inputDeltas, String schedulingReason) {
		super(timestamp, loggingEvents);
		this.instanceState = instanceState;
		if (inputDeltas == null) {
			this.inputDeltas = null;
		} else {
			this.inputDeltas = new ArrayList<>(inputDeltas);
		}
		this.schedulingReason = schedulingReason;
	}

	/** Returns the final state of the executed block. */
	public EInstanceState getInstanceState() {
		return instanceState;
	}

	/** Returns the input deltas, or null if not kept. */
	public List<KeyDelta> getInputDeltas() {
		return inputDeltas;
	}

	/** Returns why the job was scheduled. */
	public String getSchedulingReason() {
		return schedulingReason;
	}
}
