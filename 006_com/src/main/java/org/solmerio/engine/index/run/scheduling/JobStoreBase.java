package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;

/**
 * This class stores a set of {@link ScheduledJob}s. and provides discrete
 * operations to modify the current list of jobs. It is meant as a container of
 * jobs that also allows to persist the jobs list.
 */
public abstract class JobStoreBase {

	/**
	 * Provides ordering for {@link CommitDescriptor}s by timestamp. The
	 * ordering takes precommit branches into account in order to ensure that
	 * commits on these branches are handled before "normal" commits.
	 */
	private static final Comparator<CommitDescriptor> PRECOMMIT_AWARE_BY_TIMESTAMP_COMPARATOR = Comparator
			.nullsFirst(Comparator.comparingInt(JobStoreBase::getPrecommitOrderingId)
					.thenComparingLong(CommitDescriptor::getTimestamp)
					.thenComparing(CommitDescriptor::getBranchName));

	/**
	 * Set with all jobs that are currently stored in this queue. This is the
	 * only persisted data structure, all other data structures act as indices
	 * that supports faster querying of jobs.
	 */
	private final DurableSet<ScheduledJob> jobs;

	/**
	 * Index of {@link #jobs} by the scheduling commit. The map is ordered
	 * according to {@link #PRECOMMIT_AWARE_BY_TIMESTAMP_COMPARATOR}.
	 */
	private final Map<CommitDescriptor, Set<ScheduledJob>> jobsBySchedulingCommit = new TreeMap<>(
			PRECOMMIT_AWARE_BY_TIMESTAMP_COMPARATOR);

	/** Index of {@link #jobs} by trigger name. */
	private final Map<String, Set<ScheduledJob>> jobsByTrigger = new HashMap<>();

	/**
	 * Container used to keep track of the delta usages. This is purely
	 * in-memory.
	 */
	private final CounterSet<Long> deltaReferenceCount = new CounterSet<>();

	/**
	 * Constructor
	 */
	protected JobStoreBase(DurableSet<ScheduledJob> jobs) {
		this.jobs = jobs;

		// fill other data structures with existing jobs
		for (ScheduledJob job : jobs) {
			// Only the jobs are persisted. The indices and the delta reference counts are rebuilt
			// in memory from them on construction.
			insertIntoSecondaryDataStructures(job);
		}
	}

	/** @see DurableSet#size() */
	public int size() {
		return jobs.size();
	}

	/** Returns whether the queue is empty. */
	public boolean isEmpty() {
		return jobs.isEmpty();
	}

	/** Returns all scheduled jobs in the queue. */
	public UnmodifiableCollection<ScheduledJob> getAllJobs() {
		return CollectionUtils.asUnmodifiable(jobs);
	}

	/** Returns all scheduling commits which have jobs assigned in ascending order. */
	public UnmodifiableCollection<CommitDescriptor> getOrderedCommits() {
		// Ascending order means the null commit comes first, then precommit branches, then
		// timestamp, then branch name.
		return CollectionUtils.asUnmodifiable(jobsBySchedulingCommit.keySet());
	}

	/**
	 * Returns all scheduling commits which have jobs assigned. Null scheduling
	 * commit entry is filtered out.
	 */
	public Set<CommitDescriptor> getAllNonNullSchedulingCommits() {
		Set<CommitDescriptor> result = new HashSet<>(jobsBySchedulingCommit.keySet());
		// The null key appears when jobs have no scheduling commit. HashSet accepts null, so it
		// has to be removed explicitly.
		result.remove(null);
		return result;

	}

	/** Returns all jobs for a given scheduling commit. */
	public UnmodifiableCollection<ScheduledJob> getJobsForCommit(CommitDescriptor commit) {
		return CollectionUtils.asUnmodifiable(jobsBySchedulingCommit.getOrDefault(commit, Collections.emptySet()));
	}

	/** Returns all jobs for a given trigger. */
	public UnmodifiableCollection<ScheduledJob> getJobsForTrigger(String trigger) {
		return CollectionUtils.asUnmodifiable(jobsByTrigger.getOrDefault(trigger, Collections.emptySet()));
	}

	/** Returns true if the given delta is not associated with an existing job. */
	public boolean isUnusedDelta(long deltaId) {
		return deltaReferenceCount.getValue(deltaId) == 0;
	}

	/** Returns whether a job for a given trigger and commit exists. */
	public boolean existsJobForCommit(String triggerName, CommitDescriptor commitDescriptor) {
		Set<ScheduledJob> byCommit = jobsBySchedulingCommit.getOrDefault(commitDescriptor, Collections.emptySet());
		Set<ScheduledJob> byTrigger = jobsByTrigger.getOrDefault(triggerName, Collections.emptySet());

		// Performance: iterate over the smaller of both sets
		if (byCommit.size() < byTrigger.size()) {
			// Either branch of the condition gives the same answer; only the iteration cost
			// differs.
			return byCommit.stream().anyMatch(job -> job.getTriggerName().equals(triggerName));
		} else {
			// Objects.equals is used because both the requested and the job's scheduling commit
			// may be null.
			return byTrigger.stream().anyMatch(job -> Objects.equals(commitDescriptor, job.getSchedulingCommit()));
		}
	}

	/** Returns whether a job for a given trigger exists. */
	public boolean existsJobForTrigger(String triggerName) {
		return !jobsByTrigger.getOrDefault(triggerName, Collections.emptySet()).isEmpty();
	}

	/** Returns whether a job for a given commit exists. */
	public boolean existsJobForCommit(CommitDescriptor commit) {
		// get() returns null for unknown commits, which is why the null-or-empty check is needed.
		return !CollectionUtils.isNullOrEmpty(jobsBySchedulingCommit.get(commit));
	}

	/** Returns one job for each trigger in the queue. */
	public List<ScheduledJob> getOneJobForEachTrigger() {
		List<ScheduledJob> result = new ArrayList<>();

		for (Set<ScheduledJob> jobsWithSameTrigger : jobsByTrigger.values()) {
			if (!jobsWithSameTrigger.isEmpty()) {
				result.add(CollectionUtils.getAny(jobsWithSameTrigger));
			}
		}

		return result;
	}

	/**
	 * Insert a job into the {@link #jobs} and the associated indices.
	 */
	protected void insertJob(ScheduledJob job) {
		// Secondary structures are only updated for newly added jobs. A duplicate insert therefore
		// cannot increase the delta reference counts twice.
		if (jobs.add(job)) {
			insertIntoSecondaryDataStructures(job);
		}
	}

	/** Insert a job into all secondary data structures. */
	private void insertIntoSecondaryDataStructures(ScheduledJob job) {
		// A null scheduling commit is a valid key because the map's comparator orders nulls first.
		// Branch name breaks timestamp ties, so different commits are not merged into one key.
		jobsBySchedulingCommit.computeIfAbsent(job.getSchedulingCommit(), x -> new HashSet<>()).add(job);
		jobsByTrigger.computeIfAbsent(job.getTriggerName(), x -> new HashSet<>()).add(job);

		for (long id : job.getInputDeltaIds()) {
			deltaReferenceCount.inc(id);
		}
	}

	/**
	 * Removes a job from {@link #jobs} and the associated indices.
	 */
	protected void removeJob(ScheduledJob job) {
		// Removing an absent job is a no-op, so the reference counts never drop below their true
		// value.
		if (!jobs.remove(job)) {
			return;
		}

		removeFromMap(job, job.getSchedulingCommit(), jobsBySchedulingCommit);
		removeFromMap(job, job.getTriggerName(), jobsByTrigger);

		for (long id : job.getInputDeltaIds()) {
			// Entries are removed at zero so the counter set only tracks deltas that are in use.
			if (deltaReferenceCount.inc(id, -1) == 0) {
				deltaReferenceCount.remove(id);
			}
		}
	}

	/** Removes a job from a map. */
	private static <T> void removeFromMap(ScheduledJob job, T key, Map<T, Set<ScheduledJob>> jobsByKey) {
		Set<ScheduledJob> jobs = jobsByKey.get(key);
		if (jobs != null) {
			jobs.remove(job);

			// Empty sets are removed so that key sets such as getOrderedCommits() only list keys
			// that still have jobs.
			if (jobs.isEmpty()) {
				jobsByKey.remove(key);
			}
		}
	}

	/** Clear the job queue. */
	protected void clear() {
		// The jobs set is durable, so clearing it also clears the persisted jobs.
		jobs.clear();
		jobsBySchedulingCommit.clear();
		jobsByTrigger.clear();
		deltaReferenceCount.clear();
	}

	/**
	 * Returns a numeric ordering identifier for a scheduling commit based on
	 * the branch name.
	 */
	private static int getPrecommitOrderingId(CommitDescriptor commitDescriptor) {
		// The ordering id compares before the timestamp. A precommit at timestamp 500 therefore
		// sorts before a normal commit at 100.
		if (PreCommitUtils.isPrecommitBranch(commitDescriptor.getBranchName())) {
			// Give precommit branches an ordering ID before "normal" branches
			// to ensure that precommits are handled first
			return 1;
		}
		return 2;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return jobs.toString();
	}
}
