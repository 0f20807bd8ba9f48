package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.trigger.BlockTrigger;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * This class stores the jobs of the index scheduler and provides discrete
 * operations to modify the current list of jobs. It is meant as a container of
 * jobs that also allows to persist the jobs list.
 * <p>
 * Each job that is scheduled is added to the queue's data structures. Each job
 * that is passed to the executor is removed from the data structures. Further,
 * the job queue keeps track of pre-announced scheduling commits and provides
 * the first commit for each branch. Based on this pre-announced commits, the
 * queue can determine which jobs from the queue can be executed at this moment.
 * <p>
 * {@link JobQueue} is not thread safe and concurrent access should be
 * synchronized externally.
 */
public class JobQueue extends JobStoreBase {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Shared by every queue as the answer for branches without pre-announcements. Callers must
	 * treat it as read-only, since any change would show up for all branches and all queues.
	 */
	private static final SortedSet<Long> EMPTY_SORTED_SET = new TreeSet<>();

	/** Set with known preannounced commits in the system. */
	private final DurableSet<CommitDescriptor> schedulingPreAnnouncements;

	/** Same set of pre-announcement commits, but grouped by branch */
	private Map<String, SortedSet<Long>> preAnnouncementsByBranch;

	/** The index containing all known commits. */
	private final CommitDescriptorIndex commitDescriptorIndex;

	/** Cache for obtaining triggers by their names. */
	private final TriggerCache triggerCache;

	/** Data structure to track the jobs that are currently executed. */
	private final AssignedJobs assignedJobs;

	/** Constructor */
	public JobQueue(AnalysisProgressIndexBase progressIndex, CommitDescriptorIndex commitDescriptorIndex,
			TriggerCache triggerCache, AssignedJobs assignedJobs) throws StorageException {
		super(progressIndex.createLocalDurableSet(JobQueue.class.getSimpleName()));
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.triggerCache = triggerCache;
		this.assignedJobs = assignedJobs;

		schedulingPreAnnouncements = progressIndex.createLocalDurableSet("pre-announcements");
		// Rebuilds the per-branch index from the durable set, so pre-announcements that were
		// persisted earlier are visible right after construction.
		rebuildPreannouncementsByBranch();
	}

	/** Initializes the {@link #preAnnouncementsByBranch} field. */
	private void rebuildPreannouncementsByBranch() {
		// TreeSet keeps each branch's timestamps ascending, so first() is the earliest
		// pre-announcement. Branches without entries get no key at all.
		preAnnouncementsByBranch = schedulingPreAnnouncements.stream()
				.collect(Collectors.groupingBy(CommitDescriptor::getBranchName,
						Collectors.mapping(CommitDescriptor::getTimestamp, Collectors.toCollection(TreeSet::new))));
	}

	/**
	 * Constructor for a (read-only) queue that only contains a subset of the
	 * jobs that would normally appear in the queue.
	 * 
	 * Note that modifying the created object is strictly forbidden, as the
	 * {@link #jobs} attribute is not synchronized to the contents of the
	 * {@link #containedJobs} list!
	 */
	private JobQueue(JobQueue baseQueue, List<ScheduledJob> containedJobs) throws StorageException {
		// usage of in-memory store caused by the fact, that we do not modify the
		// contents of the queue, but only create an "independent" view on it.
		super(new ProjectAnalysisProgressIndex(new InMemoryStore()).createLocalDurableSet("ignored"));

		// The view shares these objects with the base queue rather than copying them.
		// Pre-announcement changes made through the base queue are therefore visible in the view.
		commitDescriptorIndex = baseQueue.commitDescriptorIndex;
		triggerCache = baseQueue.triggerCache;
		assignedJobs = baseQueue.assignedJobs;
		schedulingPreAnnouncements = baseQueue.schedulingPreAnnouncements;
		preAnnouncementsByBranch = baseQueue.preAnnouncementsByBranch;

		for (ScheduledJob job : containedJobs) {
			super.insertJob(job);
		}
	}

	/**
	 * Insert a job into the {@link #jobs} and the associated indices.
	 */
	@Override
	public void insertJob(ScheduledJob job) {
		super.insertJob(job);
	}

	/**
	 * Add an entry for the provided pre-announcements.
	 */
	public void insertPreAnnouncements(List<CommitDescriptor> preAnnouncements) {
		for (CommitDescriptor commit : preAnnouncements) {
			// The index is only updated when the durable set did not already hold the commit.
			// Duplicate pre-announcements are ignored and the two structures stay consistent.
			if (schedulingPreAnnouncements.add(commit)) {
				preAnnouncementsByBranch.computeIfAbsent(commit.getBranchName(), x -> new TreeSet<>())
						.add(commit.getTimestamp());
			}
		}
	}

	/**
	 * Returns a list of the first <em>scheduling</em> pre-announced commit for
	 * each branch.
	 */
	public List<CommitDescriptor> getFirstPreAnnouncedCommits() {
		// Empty sets are skipped because first() throws on an empty SortedSet.
		return preAnnouncementsByBranch.entrySet().stream().filter(entry -> !entry.getValue().isEmpty())
				.map(entry -> new CommitDescriptor(entry.getKey(), entry.getValue().first())).collect(Collectors.toList());
	}

	/**
	 * Finds and removes the next assignable job from the job queue and returns
	 * it. If no assignable job can be found, <code>null</code> is returned.
	 */
	public ScheduledJob extractNextAssignableJob(boolean isDeleting)
			throws StorageException, TriggerCompilationException {
		BestAssignableJobFinder jobFinder = new BestAssignableJobFinder(assignedJobs, this, triggerCache,
				commitDescriptorIndex, isDeleting);
		ScheduledJob bestJob = jobFinder.findBestAssignableJob();

		if (bestJob != null) {
			// The pre-announcements up to the job's scheduling commit are dropped together with
			// the job. A job with a null scheduling commit leaves them untouched.
			removeJob(bestJob);
			discardPreAnnouncements(bestJob.getSchedulingCommit());
		}

		return bestJob;
	}

	/**
	 * Removes all pre-announcements for the commit's branch up to the specified
	 * commit.
	 */
	private void discardPreAnnouncements(CommitDescriptor commit) {
		if (commit == null) {
			return;
		}

		String branchName = commit.getBranchName();
		SortedSet<Long> timestamps = preAnnouncementsByBranch.get(branchName);

		if (timestamps == null) {
			return;
		}

		// headSet is exclusive, so +1 includes the commit itself. For example, timestamps {5, 10,
		// 15} and a commit at 10 give headSet(11) = {5, 10}.
		SortedSet<Long> headSet = timestamps.headSet(commit.getTimestamp() + 1);

		for (long timestamp : headSet) {
			schedulingPreAnnouncements.remove(new CommitDescriptor(branchName, timestamp));
		}

		// headSet is a live view, so clearing it removes the timestamps from the branch's set. The
		// loop above must run first, because it still needs the values.
		headSet.clear();

		// Empty branches are dropped so the map only holds branches with pending
		// pre-announcements.
		if (timestamps.isEmpty()) {
			preAnnouncementsByBranch.remove(branchName);
		}
	}

	/**
	 * Assigns a delta to an existing job for an input commit if such a job
	 * exists and supports that type of delta assignment.
	 * 
	 * @return Whether a job could be found and thus the delta was assigned.
	 */
	public boolean assignDeltaToExistingJob(BlockTrigger trigger, String store, long deltaId,
			CommitDescriptor outputCommit, DurableIdGenerator idGenerator) throws StorageException {
		CCSMAssert.isNotNull(outputCommit, "Executed job should always have valid commit!");

		Collection<ScheduledJob> jobs = getJobsForCommit(outputCommit);
		for (ScheduledJob existingJob : jobs) {
			boolean triggerMatches = existingJob.getTriggerName().equals(trigger.getName());
			if (!triggerMatches) {
				continue;
			}

			// The delta is merged if the trigger merges input deltas, or if the job has no delta
			// for this store yet. Otherwise the search moves on to the next job.
			if (trigger.isMergeInputDeltas() || existingJob.getInputDeltaIdsForStore(store).isEmpty()) {
				// The old job is removed before the extended copy is inserted. This keeps the
				// indices and the delta reference counts from counting the deltas twice. Only the
				// first matching job is extended.
				removeJob(existingJob);
				insertJob(existingJob.extendInptDelta(idGenerator.getNextId(), store, deltaId));
				return true;
			}
		}

		return false;
	}

	/**
	 * Removes all jobs from this queue for a given reference timestamp.
	 */
	public Set<Long> discardScheduledJobs(CommitDescriptor preserveCommit, Map<String, Long> timestampForBranch) {
		List<ScheduledJob> jobsToPreserve = new ArrayList<>();
		Set<Long> discardDeltaIds = new HashSet<>();
		Set<Long> preserveDeltaIds = new HashSet<>();

		for (ScheduledJob job : getAllJobs()) {
			boolean preserveJob = false;
			// Without a preserve commit every job is discarded.
			if (preserveCommit != null) {
				try {
					ITrigger trigger = triggerCache.getTrigger(job);
					// A job is kept if its trigger asks for it, if it has no scheduling commit, or
					// if its commit is at or before the branch cutoff. Branches missing from the
					// map default to Long.MAX_VALUE and are kept. For example, with cutoff 100 on
					// a branch, a job at 100 stays and one at 101 goes.
					preserveJob = trigger.preserveInCaseOfRollback() || job.getSchedulingCommit() == null
							|| job.getSchedulingCommit().getTimestamp() <= timestampForBranch
									.getOrDefault(job.getSchedulingCommit().getBranchName(), Long.MAX_VALUE);
				} catch (TriggerCompilationException e) {
					// A trigger that fails to compile leaves preserveJob false, so its job is
					// discarded.
					LOGGER.error("Failed to obtain trigger " + job.getTriggerName() + " for job " + job
							+ " during discarding of jobs. Discarding corresponding job.", e);
				}

			}
			if (preserveJob) {
				jobsToPreserve.add(job);
				preserveDeltaIds.addAll(job.getInputDeltaIds());
			} else {
				discardDeltaIds.addAll(job.getInputDeltaIds());
			}
		}

		rollbackPreAnnouncements(preserveCommit, timestampForBranch);

		// our job queue has to be the only set with content
		clear();

		// Reinserting after clear() rebuilds the indices and the delta counts from the kept jobs
		// only.
		jobsToPreserve.forEach(this::insertJob);

		// make sure that we do not return deltas as unused that need to be
		// preserved
		discardDeltaIds.removeAll(preserveDeltaIds);

		return discardDeltaIds;
	}
	
	/**
	 * Removes all pre-announcements which should be discarded by the rollback 
	 * based on the passed timestamps map.
	 */
	private void rollbackPreAnnouncements(CommitDescriptor preserveCommit, Map<String, Long> timestampForBranch) {
		if (preserveCommit == null) {
			schedulingPreAnnouncements.clear();
			preAnnouncementsByBranch.clear();
			return; // Nothing needs to be preserved, wipe everything
		}
		
		// The loop iterates over a copy because entries are removed from the set inside it.
		for (CommitDescriptor commit : new ArrayList<>(schedulingPreAnnouncements)) {
			Long cutOffTimestamp = timestampForBranch.get(commit.getBranchName());
			// Only timestamps strictly after the cutoff are dropped. Branches missing from the map
			// keep all of their pre-announcements.
			if ((cutOffTimestamp != null) && (cutOffTimestamp < commit.getTimestamp())) {
				schedulingPreAnnouncements.remove(commit);
			}
		}
		// The grouped index is rebuilt from the durable set instead of being edited branch by
		// branch.
		rebuildPreannouncementsByBranch();
	}

	/** Returns the scheduling pre-announcements for a given branch. */
	SortedSet<Long> getSchedulingPreAnnouncements(String branchName) {
		return preAnnouncementsByBranch.getOrDefault(branchName, EMPTY_SORTED_SET);
	}

	/**
	 * Create a filtered view of this job queue based on the provided list of
	 * jobs. This view is only guaranteed to work for queries outside of the
	 * queue's "normal" functions, such as get jobs for commit. Certain
	 * functions like add or remove jobs are definitely <em>not</em> usable in
	 * the filtered view.
	 */
	JobQueue createFilteredView(List<ScheduledJob> containedJobs) throws StorageException {
		// The view shares the base queue's pre-announcements, triggers and assigned jobs. Its job
		// set lives in a throw-away in-memory store.
		return new JobQueue(this, containedJobs);
	}
}
