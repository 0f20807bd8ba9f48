package org.solmerio.engine.index.run.scheduling;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * An object containing all necessary data to run a single trigger invocation in a worker.
 * Each object of this class is identified by its ID.
 */
public class ScheduledJob implements Serializable {

	/**
	 * The serial version UID
	 */
	private static final long serialVersionUID = 1;

	/** The job ID, which is unique. */
	private final long id;

	/** The job turned into a {@link JobDescriptor}. */
	private final JobDescriptor job;

	/** Input deltas as pairs of store name and delta ID. */
	private final PairList<String, Long> inputDeltas;

	/** Contains all branch deltas required to be updated before the analysis of this job can start. */
	private final Set<String> requiredDeltas;

	/** Constructor */
	public ScheduledJob(long id, JobDescriptor job) {
		this(id, job, null);
	}

	/** Constructor */
	public ScheduledJob(long id, JobDescriptor job, Collection<String> requiredDeltas) {
		this(id, job, requiredDeltas, null);
	}

	/**
	 * Constructor
	 * 
	 * @param requiredDeltas
	 *            the list of required deltas
	 */
	public ScheduledJob(long id, JobDescriptor job, Collection<String> requiredDeltas,
			Pair<String, Long> storeAndDeltaId) {
		this.id = id;
		this.job = job;
		inputDeltas = new PairList<>();
		// A null pair leaves the job with no input deltas.
		if (storeAndDeltaId != null) {
			inputDeltas.add(storeAndDeltaId.getFirst(), storeAndDeltaId.getSecond());
		}
		// Null means no required deltas. Otherwise the contents are copied, so later changes to
		// the caller's collection do not affect this job, and duplicates collapse.
		if (requiredDeltas == null) {
			this.requiredDeltas = new HashSet<>();
		} else {
			this.requiredDeltas = new HashSet<>(requiredDeltas);
		}
	}

	/** Returns the job descriptor */
	public JobDescriptor getJob() {
		return job;
	}

	/** Returns the scheduling commit for the job */
	public CommitDescriptor getSchedulingCommit() {
		return job.getSchedulingCommit();
	}

	/** Returns required deltas */
	public UnmodifiableSet<String> getRequiredDeltas() {
		return CollectionUtils.asUnmodifiable(requiredDeltas);
	}

	/** Returns the project name */
	public String getProjectName() {
		return job.getProjectName();
	}

	/** Returns the trigger name */
	public String getTriggerName() {
		return job.getTriggerName();
	}

	/**
	 * Returns the input delta IDs for the given store.
	 *
	 * @param storeName
	 *            the store name
	 */
	public List<Long> getInputDeltaIdsForStore(String storeName) {
		List<Long> result = new ArrayList<>();
		for (int i = 0; i < inputDeltas.size(); i++) {
			// A store may occur several times, so all of its delta IDs are returned in insertion
			// order.
			if (inputDeltas.getFirst(i).equals(storeName)) {
				result.add(inputDeltas.getSecond(i));
			}
		}
		return result;
	}

	/** Returns a list of input delta store names */
	public List<String> getInputDeltaStoreNames() {
		// There is one name per delta, so a store with several deltas appears several times.
		return inputDeltas.extractFirstList();
	}

	/** Returns an unmodifiable collection of input deltas */
	public UnmodifiableCollection<Long> getInputDeltaIds() {
		return CollectionUtils.asUnmodifiable(inputDeltas.extractSecondList());
	}

	@Override
	public String toString() {
		return id + ":" + job;
	}

	@Override
	public boolean equals(Object other) {
		// Identity is the ID alone. Jobs with the same descriptor but different IDs are distinct,
		// so an extended job never equals its source.
		return (other instanceof ScheduledJob) && ((ScheduledJob) other).id == id;
	}

	@Override
	public int hashCode() {
		// Hashing uses only the ID, consistent with equals.
		return Long.hashCode(id);
	}

	/**
	 * Creates a new scheduled job which includes an extended set of input deltas.
	 */
	public ScheduledJob extendInptDelta(long newJobId, String store, long deltaId) {
		// The source job is left unchanged. Its deltas are copied before the new one is appended,
		// e.g. [("a",1)] extended with ("b",2) gives [("a",1),("b",2)].
		ScheduledJob extendedJob = new ScheduledJob(newJobId, job, requiredDeltas);
		extendedJob.inputDeltas.addAll(inputDeltas);
		extendedJob.inputDeltas.add(store, deltaId);
		return extendedJob;
	}
}
