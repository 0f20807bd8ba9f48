package org.solmerio.engine.index.run.performance;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Performance data of one execution of a trigger (or scheduling phase): when and how long it ran,
 * the memory it used, its storage access and the time spent in profiled sections.
 */
public class PerformanceDetailEntry implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The analysis state of the project during the execution. */
	private final EAnalysisState analysisState;

	/** The name of the trigger (or phase). */
	private final String triggerName;

	/** The project. */
	private final String project;

	/** The worker that executed it. */
	private final String workerId;

	/** The commit of the execution, or null. */
	private final CommitDescriptor commit;

	/** The start of the execution (milliseconds since the epoch). */
	private final long startTimestamp;

	/** The duration in milliseconds. */
	private final long durationMillis;

	/** The memory allocated during the execution in bytes. */
	private final long memoryBytes;

	/** The number of storage operations. */
	private final long storageCalls;

	/** The time spent in storage operations in milliseconds. */
	private final long storageTimeMillis;

	/** Storage operation counts by store, or null if not recorded. */
	private Map<String, Long> storeOperationStatisticsByStore;

	/** Time spent in profiled sections in milliseconds, by section name. */
	private final Map<String, Long> sectionTimesMillis = new LinkedHashMap<>();

	/** Constructor. */
	public PerformanceDetailEntry(EAnalysisState analysisState, String triggerName, String project, String workerId,
			CommitDescriptor commit, long startTimestamp, long durationMillis, long memoryBytes, long storageCalls,
			long storageTimeMillis) {
		this.analysisState = analysisState;
		this.triggerName = triggerName;
		this.project = project;
		this.workerId = workerId;
		this.commit = commit;
		this.startTimestamp = startTimestamp;
		this.durationMillis = durationMillis;
		this.memoryBytes = memoryBytes;
		this.storageCalls = storageCalls;
		this.storageTimeMillis = storageTimeMillis;
	}

	/** Sets the storage operation counts by store. */
	public void setStoreOperationStatisticsByStore(Map<String, Long> storeOperationStatisticsByStore) {
		this.storeOperationStatisticsByStore = new LinkedHashMap<>(storeOperationStatisticsByStore);
	}

	/** Adds time spent in a profiled section. */
	/* package */ void addSectionTime(String section, long millis) {
		sectionTimesMillis.merge(section, millis, Long::sum);
	}

	/** Returns the analysis state of the project during the execution. */
	public EAnalysisState getAnalysisState() {
		return analysisState;
	}

	/** Returns the name of the trigger (or phase). */
	public String getTriggerName() {
		return triggerName;
	}

	/** Returns the start of the execution. */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/** Returns the duration in milliseconds. */
	public long getDurationMillis() {
		return durationMillis;
	}

	/** Returns the memory allocated during the execution in bytes. */
	public long getMemoryBytes() {
		return memoryBytes;
	}

	/** Returns the number of storage operations. */
	public long getStorageCalls() {
		return storageCalls;
	}

	/** Returns the time spent in storage operations in milliseconds. */
	public long getStorageTimeMillis() {
		return storageTimeMillis;
	}

	/** Returns a readable summary. */
	@Override
	public String toString() {
		return triggerName + " on " + project + " (" + workerId + ", " + commit + ", " + analysisState + "): "
				+ durationMillis + " ms, " + memoryBytes + " bytes, " + storageCalls + " storage calls ("
				+ storageTimeMillis + " ms), sections " + sectionTimesMillis
				+ (storeOperationStatisticsByStore == null ? "" : ", stores " + storeOperationStatisticsByStore);
	}
}
