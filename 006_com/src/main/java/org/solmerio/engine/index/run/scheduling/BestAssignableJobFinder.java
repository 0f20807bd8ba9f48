package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Function;
import java.util.stream.Stream;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Helper class that provides the logic for finding the best assignable job. One object of this class caches data for a
 * single batch operation.
 */
class BestAssignableJobFinder {

	/**
	 * The maximum number of commits that we should try to schedule for a given branch. This limit will avoid situations
	 * where we try to schedule a lot of commits on a given branch in a row.
	 */
	private static final int PER_BRANCH_COMMIT_LIMIT = 10;

	/**
	 * Limit of maximum nr of commits that the scheduler may attempt to schedule. This is an overall limit as commits may
	 * be from an arbitrary big nr of branches.
	 */
	private static final int OVERALL_COMMIT_LIMIT = 100;

	/** The list of jobs that are already assigned. */
	private final AssignedJobs assignedJobs;

	/** The current job queue. */
	private final JobQueue jobQueue;

	/** A trigger-cache to prevent creating triggers for every schedule attempt. */
	private final TriggerCache triggerCache;

	/** Collects stores that are currently written by assigned jobs for each SCHEDULING commit. */
	private final SetMap<CommitDescriptor, String> currentlyWrittenStores = new SetMap<>();

	/** Collects stores written by assigned non-parallel jobs for each SCHEDULING commit. */
	private final SetMap<CommitDescriptor, String> currentlyWrittenIsolatedStores = new SetMap<>();

	/**
	 * A cache of the stores written transitively by the queued and assigned jobs of a commit.
	 */
	private final Map<CommitDescriptor, Set<String>> transitiveWriteSetByCommitCache = new HashMap<>();

	/**
	 * Similar to {@link #transitiveWriteSetByCommitCache}, but a cache of the stores transitively read by the queued
	 * and assigned jobs of a commit in a way that blocks writes.
	 */
	private final Map<CommitDescriptor, Set<String>> transitiveWriteBlockingReadSetByCommitCache = new HashMap<>();

	/**
	 * Collects stores of triggers that are written across commits in currently assigned jobs.
	 */
	private final Set<String> usedCrossCommitWriteBlockingStores = new HashSet<>();

	/**
	 * Commit descriptor index for loading parented commit descriptors if required. This is required to determine the
	 * commit ancestors of the next commit.
	 */
	private final CommitDescriptorIndex commitDescriptorIndex;

	/** Cache of parented commit descriptors that have been loaded to avoid multiple database retrievals. */
	private final Map<CommitDescriptor, ParentedCommitDescriptor> parentedCommitCache = new HashMap<>();

	/** Cache of predecessor commit descriptors for a successor, as computing this is potentially costly. */
	private final Map<CommitDescriptor, List<CommitDescriptor>> predecessorCommitCache = new HashMap<>();

	/**
	 * A cache of blocked SCHEDULING commits, i.e., commits currently blocked e.g. due to pre-announcements. We use this
	 * to avoid re-calculating the same information over and over again. A missing entry denotes a commit that has not
	 * been checked yet.
	 */
	private final Map<CommitDescriptor, Boolean> blockedSchedulingCommits = new HashMap<>();

	/**
	 * Constructor.
	 *
	 * @param onlyPrivileged
	 *            if true, the calls to {@link #findBestAssignableJob()} will only find privileged jobs.
	 */
	public BestAssignableJobFinder(AssignedJobs assignedJobs, JobQueue jobQueue, TriggerCache triggerCache,
			CommitDescriptorIndex commitDescriptorIndex, boolean onlyPrivileged)
			throws TriggerCompilationException, StorageException {

		this.assignedJobs = assignedJobs;
		if (onlyPrivileged) {
			// All later lookups, including the transitive store sets and predecessor commits, see
			// only privileged queued jobs; assigned jobs are not filtered.
			this.jobQueue = filterToPrivileged(jobQueue);
		} else {
			this.jobQueue = jobQueue;
		}
		this.triggerCache = triggerCache;
		this.commitDescriptorIndex = commitDescriptorIndex;

		fillCurrentlyWrittenStores();
	}

	/** Removes all non-privileged jobs from the given queue. */
	private static JobQueue filterToPrivileged(JobQueue queue) throws StorageException {
		List<ScheduledJob> contained = CollectionUtils.filter(queue.getAllJobs(),
				sj -> sj.getJob().getTriggerType() == ETriggerType.PRIVILEGED);
		// The view holds only privileged jobs; the original queue is left as it was.
		return queue.createFilteredView(contained);
	}

	/** Creates a set of writes within the associated scheduling commits. */
	private void fillCurrentlyWrittenStores() throws TriggerCompilationException {
		for (ScheduledJob sj : assignedJobs.getAllJobs()) {
			ITrigger trigger = triggerCache.getTrigger(sj);
			// Every assigned write is recorded per commit. Non-parallel writes are also kept
			// apart, because they block any writer of the same store. Cross-commit blocking stores
			// are collected regardless of commit.
			currentlyWrittenStores.addAll(sj.getSchedulingCommit(), trigger.getWriteStores());
			if (trigger.getConcurrency() != ETriggerConcurrency.PARALLEL) {
				currentlyWrittenIsolatedStores.addAll(sj.getSchedulingCommit(), trigger.getWriteStores());
			}
			usedCrossCommitWriteBlockingStores.addAll(trigger.getCrossCommitBlockingWriteStores());
		}
	}

	/**
	 * Retrieves all stores transitively written to by the given commit.
	 *
	 * @param commit
	 *            the commit for which to retrieve the writes
	 * @return a set of stores to which data is written
	 * @throws TriggerCompilationException
	 *             if compilation of the scheduled trigger fails
	 */
	private Set<String> getTransitiveWriteSetByCommit(CommitDescriptor commit) throws TriggerCompilationException {
		return getStoreSetCached(commit, transitiveWriteSetByCommitCache, ITrigger::getTransitiveWriteStores);
	}

	/**
	 * Retrieves all stores transitively used for reading by the given commit.
	 *
	 * @param commit
	 *            the commit for which to retrieve the blocking reads
	 * @return a set of stores
	 * @throws TriggerCompilationException
	 *             if compilation of the scheduled trigger fails
	 */
	private Set<String> getTransitiveWriteBlockingReadSetByCommit(CommitDescriptor commit)
			throws TriggerCompilationException {
		return getStoreSetCached(commit, transitiveWriteBlockingReadSetByCommitCache, ITrigger::getTransitiveWriteBlockingReadStores);
	}

	/**
	 * Retrieves the given store set for a particular commit from the cache and if missing, calculates the result and
	 * stores it in the cache.
	 *
	 * @param commit
	 *            the commit associated with the store set
	 * @param cache
	 *            the cache from which result is retrieved or into which it is stored
	 * @param triggerToStoreResolver
	 *            the resolver function to resolve the corresponding stores from the given trigger
	 * @return the resulting {@link Set}
	 * @throws TriggerCompilationException
	 *             if compilation of the scheduled trigger fails
	 */
	private Set<String> getStoreSetCached(CommitDescriptor commit,
			Map<CommitDescriptor, Set<String>> cache,
			Function<ITrigger, Set<String>> triggerToStoreResolver) throws TriggerCompilationException {
		// Entries are computed once per commit and never invalidated, so later queue or assignment
		// changes are not seen by this object. The null commit is a valid key.
		Set<String> result = cache.get(commit);
		if (result != null) {
			return result;
		}

		result = new HashSet<>();
		// Both queued and assigned jobs of the commit count, because either may still write or
		// read the stores.
		for (ScheduledJob sj : jobQueue.getJobsForCommit(commit)) {
			ITrigger trigger = triggerCache.getTrigger(sj);
			result.addAll(triggerToStoreResolver.apply(trigger));
		}
		for (ScheduledJob sj : assignedJobs.getJobsForCommit(commit)) {
			ITrigger trigger = triggerCache.getTrigger(sj);
			result.addAll(triggerToStoreResolver.apply(trigger));
		}
		cache.put(commit, result);
		return result;
	}

	/**
	 * Try to find the next job that can be assigned. Return {@code null} if no job can be assigned.
	 *
	 * @throws TriggerCompilationException
	 *             if compilation of the scheduled trigger fails
	 */
	public ScheduledJob findBestAssignableJob() throws TriggerCompilationException, StorageException {
		// Nothing else may start while a fully isolated job is assigned.
		if (isFullyIsolatedJobRunning()) {
			return null;
		}

		// fully isolated jobs are scheduled as soon as no other job is assigned
		for (ScheduledJob job : jobQueue.getOneJobForEachTrigger()) {
			// The first queued fully isolated job decides the outcome. It is returned only when
			// nothing is assigned; otherwise null keeps every other job from starting ahead of it.
			if (triggerCache.getTrigger(job)
					.getConcurrency() == ETriggerConcurrency.PRIORITY_FULLY_ISOLATED) {
				if (assignedJobs.isEmpty()) {
					return job;
				}
				return null;
			}
		}

		// no job can be scheduled if a rollback is running for a non-precommit branch
		if (isRollbackRunningForNonPreCommitBranch()) {
			return null;
		}

		// checking the jobs without a scheduling commit before trying the normal schedule
		if (jobQueue.existsJobForCommit(null)) {
			// If no job without a commit can start, the normal commit order is still tried.
			ScheduledJob result = findBestAssignableJob(null);
			if (result != null) {
				return result;
			}
		}

		return findBestNormalAssignableJob();
	}

	/**
	 * Returns {@code true} if a rollback is currently running for a branch other than a precommit-branch.
	 */
	private boolean isRollbackRunningForNonPreCommitBranch() {
		// This and the precommit variant are complementary: with any rollback assigned, exactly
		// one of them is true per job type.
		return rollbackJobs().anyMatch(scheduledJob -> !PreCommitUtils.isPrecommitJob(scheduledJob.getJob()));
	}

	/**
	 * Returns {@code true} if there is any currently running rollback job for any precommit branch.
	 */
	private boolean isRollbackRunningForAnyPreCommitBranch() {
		return rollbackJobs().anyMatch(scheduledJob -> PreCommitUtils.isPrecommitJob(scheduledJob.getJob()));
	}

	/**
	 * Retrieves all rollback jobs that are currently running.
	 */
	private Stream<ScheduledJob> rollbackJobs() {
		return assignedJobs.getJobsForTrigger(RollbackTrigger.class.getName()).stream();
	}

	/**
	 * Try to find the best assignable jobs via scheduling commit order. Return {@code null} if no job can be assigned.
	 *
	 * @throws TriggerCompilationException
	 *             if compilation of the scheduled trigger fails
	 */
	private ScheduledJob findBestNormalAssignableJob() throws TriggerCompilationException, StorageException {
		int totalCommits = 0;
		CounterSet<String> commitsForBranch = new CounterSet<>();
		for (CommitDescriptor commit : jobQueue.getOrderedCommits()) {

			// apply additional guards against too many commit retries
			if (totalCommits > OVERALL_COMMIT_LIMIT) {
				break;
			}
			// Jobs without a scheduling commit were already tried before this loop. The branch
			// counter grows before the check, so the 11th and later commits of a branch are
			// skipped, even if earlier ones were tried without success.
			if (commit == null || commitsForBranch.inc(commit.getBranchName()) > PER_BRANCH_COMMIT_LIMIT) {
				continue;
			}

			ScheduledJob job = findBestAssignableJob(commit);
			if (job != null) {
				return job;
			}
			totalCommits++;
		}
		return null;
	}

	/** Checks if there is a running job using {@link ETriggerConcurrency#PRIORITY_FULLY_ISOLATED}. */
	private boolean isFullyIsolatedJobRunning() throws TriggerCompilationException {
		for (ScheduledJob job : assignedJobs.getAllJobs()) {
			if (triggerCache.getTrigger(job)
					.getConcurrency() == ETriggerConcurrency.PRIORITY_FULLY_ISOLATED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Try to find the best assignable job for the given scheduling commit. Return {@code null} if no job can be
	 * assigned.
	 *
	 * @throws TriggerCompilationException
	 *             if compilation of the scheduled trigger fails
	 */
	private ScheduledJob findBestAssignableJob(CommitDescriptor commit) throws TriggerCompilationException,
			StorageException {
		Collection<ScheduledJob> schedulableJobs = jobQueue.getJobsForCommit(commit);

		// jobs already assigned for this commit limit the execution order of
		// the jobs that may be scheduled next
		int executionOrderBlocker = Integer.MAX_VALUE;
		for (ScheduledJob job : assignedJobs.getJobsForCommit(commit)) {
			executionOrderBlocker = Math.min(executionOrderBlocker,
					triggerCache.getTrigger(job).getExecutionOrderIndex());
		}

		for (ScheduledJob job : getBestExecutionOrderJobs(schedulableJobs, executionOrderBlocker)) {
			if (canBeScheduled(job)) {
				return job;
			}
		}
		return null;
	}

	/**
	 * Returns those jobs that provide the minimum execution order of all schedulable jobs. If the provided minimum
	 * execution order {@code maxExecutionOrder} is even smaller than all these execution orders, an empty list is
	 * returned.
	 *
	 * @param schedulableJobs
	 *            The jobs to search the minimum execution order
	 * @param maxExecutionOrder
	 *            The maximum execution order to consider when looking for the best candidates
	 * @throws TriggerCompilationException
	 *             if compilation of the scheduled trigger fails
	 * @return The list of jobs with the smallest execution order.
	 */
	private List<ScheduledJob> getBestExecutionOrderJobs(Collection<ScheduledJob> schedulableJobs,
			int maxExecutionOrder) throws TriggerCompilationException {
		// Example: limit 5 and queued orders 7, 3, 5, 3 give the two jobs with order 3. With limit
		// 5 and all orders 7 the list is empty. A job whose order equals the limit is kept, so
		// queued order 5 next to an assigned order 5 is returned.
		int executionOrderLimit = maxExecutionOrder;
		List<ScheduledJob> jobs = new ArrayList<>();
		for (ScheduledJob job : schedulableJobs) {
			int executionOrder = triggerCache.getTrigger(job).getExecutionOrderIndex();

			if (executionOrder < executionOrderLimit) {
				executionOrderLimit = executionOrder;
				jobs.clear();
			}

			if (executionOrder == executionOrderLimit) {
				jobs.add(job);
			}
		}

		return jobs;
	}

	/**
	 * Returns {@code true} if the respective job can currently be scheduled.
	 *
	 * @throws TriggerCompilationException
	 *             if compilation of the scheduled trigger fails
	 * @throws StorageException
	 *             if reading from the persistence fails
	 */
	private boolean canBeScheduled(ScheduledJob job) throws TriggerCompilationException, StorageException {
		ITrigger trigger = triggerCache.getTrigger(job);

		// A trigger whose job failed waits for its reschedule delay.
		if (System.currentTimeMillis() < trigger.getRescheduleDueTimeMillis()) {
			return false;
		}

		// These three checks depend only on concurrency mode and assigned jobs, so they come
		// before the cheaper-to-miss store checks.
		if (isInRollbackConflict(job, trigger) || isInIsolationConflict(job, trigger)
				|| isInMaintenanceConcurrencyConflict(job, trigger)) {
			return false;
		}

		// check for currently running jobs blocking writes across commits
		if (containsAny(usedCrossCommitWriteBlockingStores, trigger.getCrossCommitBlockingWriteStores())) {
			return false;
		}

		// Precommit change retrievers skip the commit-blocking and store checks below; only a
		// queued or running precommit rollback holds them back, so an upload is retrieved after
		// the rollback of the former one.
		if (PreCommitUtils.isPrecommitChangeRetriever(job.getTriggerName())) {
			return !isRollbackRunningForAnyPreCommitBranch()
					&& !CollectionUtils.anyMatch(jobQueue.getJobsForTrigger(RollbackTrigger.class.getName()),
							queued -> PreCommitUtils.isPrecommitJob(queued.getJob()));
		}

		// No job can be scheduled while the scheduling commit is blocked due
		// to assigned jobs or pre-announcements. The result of this check is
		// cached as long as this object is alive.
		if (isSchedulingCommitBlocked(job)) {
			return false;
		}

		// check for stores currently written by non-parallel jobs in this
		// scheduling commit
		if (containsAny(currentlyWrittenIsolatedStores.getCollectionOrEmpty(job.getSchedulingCommit()),
				trigger.getWriteStores())) {
			return false;
		}

		// check for current writes in the same scheduling commit when the job
		// is output isolated
		if (trigger.getConcurrency() == ETriggerConcurrency.OUTPUT_ISOLATED
				&& containsAny(currentlyWrittenStores.getCollectionOrEmpty(job.getSchedulingCommit()),
						trigger.getWriteStores())) {
			return false;
		}

		CommitDescriptor commit = job.getSchedulingCommit();

		// no pending job of this commit writes a store the current job reads
		// (apart from stores the current job writes itself)
		if (containsAnyBut(getTransitiveWriteSetByCommit(commit), trigger.getReadStores(), trigger.getWriteStores())) {
			return false;
		}

		// no predecessor commit has pending writes to stores the current job
		// writes or reads from previous commits
		if (isBlockedByPendingWrites(trigger, commit)) {
			return false;
		}

		// the current job does not write to a store still read by a predecessor commit
		if (isBlockedByPendingTransitiveReads(trigger, commit)) {
			return false;
		}
		return true;
	}

	/** Checks whether either pre-announcements or assigned jobs block the given scheduling commit. */
	private boolean isSchedulingCommitBlocked(ScheduledJob job) {
		CommitDescriptor commit = job.getSchedulingCommit();
		Boolean result = blockedSchedulingCommits.get(commit);
		if (result == null) {
			// A null commit is never blocked: neither check accepts it. The answer is cached per
			// commit, so all jobs of one commit share it for the lifetime of this object.
			result = (isBlockedByAssignedParentCandidates(commit) || isBlockedByPreAnnouncement(commit));
			blockedSchedulingCommits.put(commit, result);
		}
		return result;
	}

	/**
	 * Check if the commit is blocked by a pending parent candidate, i.e., an assigned job on the branch of a parent on
	 * another branch within the merge window after that parent and before the commit.
	 */
	private boolean isBlockedByAssignedParentCandidates(CommitDescriptor commit) {
		if (!(commit instanceof ParentedCommitDescriptor)) {
			return false;
		}

		for (CommitDescriptor parent : getParentsOnOtherBranches((ParentedCommitDescriptor) commit)) {
			for (ScheduledJob assignedJob : assignedJobs.getAllJobs()) {
				CommitDescriptor assignedCommit = assignedJob.getSchedulingCommit();
				// Example: a parent on branch B at 100, this commit at 200 and an assigned job on
				// B at 150 give an offset of 50. The commit is blocked if the merge window admits
				// 50. The bounds are parent inclusive and commit exclusive.
				if (assignedCommit != null && parent.getBranchName().equals(assignedCommit.getBranchName())
						&& assignedCommit.getTimestamp() >= parent.getTimestamp()
						&& assignedCommit.getTimestamp() < commit.getTimestamp()) {
					long offset = assignedCommit.getTimestamp() - parent.getTimestamp();
					if (CommitDescriptorMerger.isInMergeWindow(offset)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns a list of all parent commits originating from another branch.
	 */
	private static List<CommitDescriptor> getParentsOnOtherBranches(ParentedCommitDescriptor commit) {
		// A parent on the same branch is excluded, since it cannot cause cross-branch merge
		// blocking.
		return CollectionUtils.filter(commit.getParentCommits(),
				parent -> !parent.getBranchName().equals(commit.getBranchName()));
	}

	/**
	 * Checks if a pre-announcement exists for the corresponding branch or for a parent commit on another branch that
	 * blocks the scheduling of the given commit.
	 */
	private boolean isBlockedByPreAnnouncement(CommitDescriptor commit) {
		if (commit == null) {
			return false;
		}

		SortedSet<Long> preAnnouncements = jobQueue.getSchedulingPreAnnouncements(commit.getBranchName());
		// first() is the earliest pre-announcement of the sorted set. Any announcement strictly
		// before the commit timestamp blocks it; an equal timestamp does not.
		if (!CollectionUtils.isNullOrEmpty(preAnnouncements) && preAnnouncements.first().longValue() < commit.getTimestamp()) {
			return true;
		}

		if (!(commit instanceof ParentedCommitDescriptor)) {
			return false;
		}

		for (CommitDescriptor parent : getParentsOnOtherBranches((ParentedCommitDescriptor) commit)) {
			SortedSet<Long> branchPreannouncements = jobQueue.getSchedulingPreAnnouncements(parent.getBranchName());
			if (CollectionUtils.isNullOrEmpty(branchPreannouncements)) {
				continue;
			}

			// only pre-announcements after the parent commit are relevant
			branchPreannouncements = branchPreannouncements.tailSet(parent.getTimestamp() + 1);
			if (branchPreannouncements.isEmpty()) {
				continue;
			}

			Long preannouncedTimestamp = branchPreannouncements.first();
			long timestampOffset = preannouncedTimestamp - parent.getTimestamp();
			// only consider pre-announcements before our commit and within the merge window
			if (preannouncedTimestamp < commit.getTimestamp() && CommitDescriptorMerger.isInMergeWindow(timestampOffset)) {
				return true;
			}
		}

		return false;
	}

	/** Checks whether a potential rollback-conflict exists for this job. */
	private boolean isInRollbackConflict(ScheduledJob job, ITrigger trigger) {
		if (trigger.getConcurrency() != ETriggerConcurrency.ROLLBACK_ISOLATED) {
			return false;
		}

		// Rollback-isolated jobs of a precommit branch only wait for assigned jobs of that same
		// branch and for a running precommit change retriever; all other rollback-isolated jobs
		// wait until nothing is assigned.
		if (PreCommitUtils.isPrecommitCommit(job.getSchedulingCommit())) {
			return CollectionUtils.anyMatch(assignedJobs.getAllJobs(),
					aj -> PreCommitUtils.isPrecommitChangeRetriever(aj.getTriggerName())
							|| aj.getSchedulingCommit() != null
							&& aj.getSchedulingCommit().getBranchName().equals(job.getSchedulingCommit().getBranchName()));
		}
		return !assignedJobs.isEmpty();
	}

	/** Checks whether pending writes of predecessor commits block the job. */
	private boolean isBlockedByPendingWrites(ITrigger trigger, CommitDescriptor commit)
			throws StorageException, TriggerCompilationException {
		for (CommitDescriptor prevCommit : getPredecessorCommits(commit)) {
			Set<String> alreadyWrittenStores = getTransitiveWriteSetByCommit(prevCommit);
			// Stores the job reads from previous commits block just like its own write stores.
			if (containsAny(alreadyWrittenStores, trigger.getWriteStores())
					|| containsAny(alreadyWrittenStores, trigger.getReadOnlyPreviousStores())) {
				return true;
			}
		}

		return false;
	}

	/** Checks whether a job writes to stores that are blocked by reads of previous commits. */
	private boolean isBlockedByPendingTransitiveReads(ITrigger trigger, CommitDescriptor commit)
			throws StorageException, TriggerCompilationException {
		for (CommitDescriptor prevCommit : getPredecessorCommits(commit)) {
			Set<String> alreadyPromisedReads = getTransitiveWriteBlockingReadSetByCommit(prevCommit);
			// Writing a store that an earlier commit still has to read would change the data that
			// commit sees.
			if (containsAny(alreadyPromisedReads, trigger.getWriteStores())) {
				return true;
			}
		}

		return false;
	}

	/** Retrieves all queued or assigned commits that are potential predecessors of the given commit. */
	private List<CommitDescriptor> getPredecessorCommits(CommitDescriptor commit) throws StorageException {
		// Results are cached per commit for the lifetime of this object, as the graph search may
		// hit the commit index.
		List<CommitDescriptor> result = predecessorCommitCache.get(commit);
		if (result != null) {
			return result;
		}

		result = new ArrayList<>();
		// Queued and assigned commits are merged, and the set may contain null. The commit itself
		// is never its own predecessor, because the search skips commits not newer than the
		// candidate.
		for (CommitDescriptor predecessorCandidate : CollectionUtils.unionSet(jobQueue.getOrderedCommits(),
				assignedJobs.getOrderedCommits())) {
			if (!isPotentialPredecessor(predecessorCandidate, commit)) {
				continue;
			}
			result.add(predecessorCandidate);
		}
		predecessorCommitCache.put(commit, result);
		return result;

	}

	/**
	 * Reports whether an isolated job cannot currently be scheduled because conflicting jobs are currently assigned.
	 *
	 * @throws TriggerCompilationException
	 *             if compilation of the scheduled trigger fails
	 */
	private boolean isInIsolationConflict(ScheduledJob isolatedJob, ITrigger trigger)
			throws TriggerCompilationException {
		if (trigger.getConcurrency() != ETriggerConcurrency.ISOLATED) {
			return false;
		}

		// privileged jobs without a scheduling commit require that no other
		// job is assigned
		if (isolatedJob.getSchedulingCommit() == null
				&& isolatedJob.getJob().getTriggerType() == ETriggerType.PRIVILEGED) {
			return !assignedJobs.isEmpty();
		}

		// otherwise just check that there is no isolated job currently assigned
		for (ScheduledJob assignedJob : assignedJobs.getAllJobs()) {
			if (triggerCache.getTrigger(assignedJob)
					.getConcurrency() == ETriggerConcurrency.ISOLATED) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether a job of the same maintenance trigger is currently running. */
	private boolean isInMaintenanceConcurrencyConflict(ScheduledJob maintenanceJob, ITrigger trigger) {
		if (trigger.getConcurrency() != ETriggerConcurrency.MAINTENANCE) {
			return false;
		}

		// Only one job per maintenance trigger may run at a time; other maintenance triggers are
		// not affected.
		return assignedJobs.existsJobForTrigger(maintenanceJob.getTriggerName());
	}

	/**
	 * Tests if the container contains any of the candidates.
	 */
	private static <T> boolean containsAny(Set<T> container, Collection<T> candidates) {
		// Null candidates count as an empty collection.
		if (candidates != null) {
			for (T candidate : candidates) {
				if (container.contains(candidate)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tests if the container contains any of the candidates not part of the exclusion set.
	 */
	private static <T> boolean containsAnyBut(Set<T> container, Collection<T> candidates, Set<T> exclusionSet) {
		// Excluded candidates are skipped before the lookup, so they never count as a match.
		if (candidates != null) {
			for (T candidate : candidates) {
				if (exclusionSet.contains(candidate)) {
					continue;
				}

				if (container.contains(candidate)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks if a commit descriptor candidate is a potential predecessor for another commit descriptor.
	 * <p>
	 * A {@code null} anterior candidate is a potential predecessor of any non-{@code null} commit that is not a
	 * precommit commit. A {@code null} posterior candidate has no predecessors.
	 * <p>
	 * Otherwise, the posterior candidate and its ancestors newer than the anterior candidate are searched for a commit
	 * on the anterior candidate's branch or for the anterior candidate as parent.
	 */
	private boolean isPotentialPredecessor(CommitDescriptor anteriorCandidate, CommitDescriptor posteriorCandidate)
			throws StorageException {
		// A null candidate covers jobs without a scheduling commit. It precedes every non-null
		// commit except precommit commits.
		if (anteriorCandidate == null) {
			return posteriorCandidate != null && !PreCommitUtils.isPrecommitCommit(posteriorCandidate);
		}

		if (posteriorCandidate == null) {
			return false;
		}

		Deque<CommitDescriptor> commitQueue = new LinkedList<>();
		Set<CommitDescriptor> seenCommits = new HashSet<>();

		commitQueue.add(posteriorCandidate);
		seenCommits.add(posteriorCandidate);

		while (!commitQueue.isEmpty()) {
			CommitDescriptor currentCommit = commitQueue.poll();
			// Commits at or before the candidate's timestamp are not expanded, so their parents
			// are never enqueued and the search stays bounded.
			if (currentCommit.getTimestamp() <= anteriorCandidate.getTimestamp()) {
				continue;
			}

			// shortcut check: newer commits of the anterior candidate's branch
			// originate from the anterior candidate
			if (anteriorCandidate.getBranchName().equals(currentCommit.getBranchName())) {
				return true;
			}

			for (CommitDescriptor parent : determineParents(currentCommit)) {
				if (parent.equals(anteriorCandidate)) {
					return true;
				}

				// The seen set stops commits reachable through several merge paths from being
				// enqueued twice.
				if (seenCommits.add(parent)) {
					commitQueue.add(parent);
				}
			}
		}

		return false;
	}

	/**
	 * Return the parent commits for the given commit.
	 *
	 * @param commit
	 *            The commit for which to get the parent commits. The parented commit is looked up in the commit
	 *            descriptor index (if available); if it is not found there, the parents of the commit itself are
	 *            returned if it is a parented commit, otherwise an empty list.
	 */
	private List<CommitDescriptor> determineParents(CommitDescriptor commit) throws StorageException {
		ParentedCommitDescriptor parentedCommit = null;
		// containsKey is used because a null result from the index is cached too, so a commit
		// missing from the index is looked up only once.
		if (parentedCommitCache.containsKey(commit)) {
			parentedCommit = parentedCommitCache.get(commit);
		} else if (commitDescriptorIndex != null) {
			parentedCommit = commitDescriptorIndex.getCommit(commit);
			parentedCommitCache.put(commit, parentedCommit);
		}

		// Without an index entry the commit's own parents are used; a plain descriptor has none.
		if (parentedCommit == null) {
			if (!(commit instanceof ParentedCommitDescriptor)) {
				return Collections.emptyList();
			}
			parentedCommit = (ParentedCommitDescriptor) commit;
		}

		return parentedCommit.getParentCommits();
	}

}
