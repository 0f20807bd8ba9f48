package org.solmerio.engine.index.run.progress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.index.run.scheduling.AssignedJobs;
import org.solmerio.engine.index.run.scheduling.JobQueue;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Tracks the analysis progress of a project for the scheduler: its analysis state, the commits with
 * open work, and which stores jobs of which commits have written. The latter detects jobs scheduled
 * for a commit older than commits whose results were already written to the same stores, which
 * requires a rollback.
 */
public class ProjectAnalysisProgress {

	/** The index holding the analysis state. */
	private final AnalysisProgressIndexBase progressIndex;

	/** The commits for which work was scheduled and not yet reported as finished. */
	private final Set<CommitDescriptor> commitsWithWork = new LinkedHashSet<>();

	/** The numbers of finished and of all jobs of the commits with open work. */
	private final Map<CommitDescriptor, int[]> jobCountsByCommit = new HashMap<>();

	/** Commits whose last job completed, not yet reported as finished. */
	private final Set<CommitDescriptor> completedCommits = new LinkedHashSet<>();

	/** The stores written by assigned jobs, by branch and commit timestamp. */
	private final Map<String, TreeMap<Long, Set<String>>> writtenStoresByBranch = new HashMap<>();

	/** Constructor. */
	public ProjectAnalysisProgress(PerformanceIndexBase performanceIndex, AnalysisProgressIndexBase progressIndex) {
		this.progressIndex = progressIndex;
	}

	/** Returns the analysis state of the project. */
	public EAnalysisState getAnalysisState() throws StorageException {
		return progressIndex.getAnalysisState();
	}

	/** Sets the analysis state of the project. */
	public void setAnalysisState(EAnalysisState state) throws StorageException {
		progressIndex.setAnalysisState(state);
	}

	/** Records that a job of the trigger has been scheduled for the commit (which may be null). */
	public synchronized void updateProgress(JobDescriptor job, ITrigger trigger, CommitDescriptor commit) {
		if (commit != null) {
			commitsWithWork.add(commit);
			jobCountsByCommit.computeIfAbsent(commit, key -> new int[2])[1] += 1;
		}
	}

	/**
	 * Records that a job of the trigger completed. If no job for its commit is queued or assigned any
	 * more, the commit's work is finished.
	 */
	public synchronized void updateProgressForCompletedJob(JobDescriptor job, ITrigger trigger, JobQueue jobQueue,
			AssignedJobs assignedJobs) {
		CommitDescriptor commit = job.getSchedulingCommit();
		if (commit != null && jobCountsByCommit.containsKey(commit)) {
			jobCountsByCommit.get(commit)[0] += 1;
		}
		if (commit != null && !jobQueue.existsJobForCommit(commit) && !assignedJobs.existsJobForCommit(commit)
				&& commitsWithWork.remove(commit)) {
			completedCommits.add(commit);
		}
	}

	/**
	 * Forgets the work and written stores recorded for commits of the branch after the given
	 * timestamp (all commits of the branch if the timestamp is null).
	 */
	public synchronized void discardFutureProgress(String branchName, Long timestamp) {
		TreeMap<Long, Set<String>> writtenStores = writtenStoresByBranch.get(String.valueOf(branchName));
		if (writtenStores != null) {
			if (timestamp == null) {
				writtenStores.clear();
			} else {
				writtenStores.tailMap(timestamp, false).clear();
			}
		}
		commitsWithWork.removeIf(commit -> isOnBranchAfter(commit, branchName, timestamp));
		jobCountsByCommit.keySet().removeIf(commit -> isOnBranchAfter(commit, branchName, timestamp));
		completedCommits.removeIf(commit -> isOnBranchAfter(commit, branchName, timestamp));
	}

	/** Returns whether the commit is on the branch and after the timestamp (any time if null). */
	private static boolean isOnBranchAfter(CommitDescriptor commit, String branchName, Long timestamp) {
		return String.valueOf(commit.getBranchName()).equals(String.valueOf(branchName))
				&& (timestamp == null || commit.getTimestamp() > timestamp);
	}

	/** Records that a job for the commit (which may be null) writes the given stores. */
	public synchronized void updateWrittenStores(CommitDescriptor commit, Set<String> stores) {
		if (commit == null || stores.isEmpty()) {
			return;
		}
		writtenStoresByBranch.computeIfAbsent(String.valueOf(commit.getBranchName()), branch -> new TreeMap<>())
				.computeIfAbsent(commit.getTimestamp(), timestamp -> new LinkedHashSet<>()).addAll(stores);
	}

	/**
	 * Returns the conflict if jobs of a newer commit on the same branch have written one of the
	 * given stores, so a job for the given commit would work on outdated data. The write records
	 * after the commit are dropped, as the rollback redoes that work. Privileged triggers and jobs
	 * without commit never conflict.
	 */
	public synchronized Optional<ConflictInfo> getPotentialConflictInfo(CommitDescriptor commit, Set<String> stores,
			boolean isPrivilegedTrigger) {
		if (commit == null || isPrivilegedTrigger || commit.isHeadCommit()) {
			return Optional.empty();
		}
		TreeMap<Long, Set<String>> writtenStores = writtenStoresByBranch.get(String.valueOf(commit.getBranchName()));
		if (writtenStores == null) {
			return Optional.empty();
		}
		Map<Long, Set<String>> laterWrites = writtenStores.tailMap(commit.getTimestamp(), false);
		for (Map.Entry<Long, Set<String>> entry : laterWrites.entrySet()) {
			if (!Collections.disjoint(entry.getValue(), stores)) {
				CommitDescriptor conflictCommit = new CommitDescriptor(commit.getBranchName(), entry.getKey());
				laterWrites.clear();
				return Optional.of(new ConflictInfo(conflictCommit));
			}
		}
		return Optional.empty();
	}

	/**
	 * Compares the commits with scheduled work against the commits that still have unfinished jobs.
	 * Returns the commits whose work is finished now (oldest first) and counts them as completed.
	 * The progress of the commits still open is stored in the progress index.
	 */
	public synchronized List<CommitDescriptor> updateOpenAndDoneWork(Set<CommitDescriptor> unfinishedCommits,
			PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport) throws StorageException {
		List<CommitDescriptor> finished = new ArrayList<>(completedCommits);
		completedCommits.clear();
		for (CommitDescriptor commit : commitsWithWork) {
			if (!unfinishedCommits.contains(commit)) {
				finished.add(commit);
			}
		}
		commitsWithWork.removeAll(finished);
		commitsWithWork.addAll(unfinishedCommits);
		finished.removeAll(unfinishedCommits);
		finished.sort(CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
		completedRevisionSupport.recordCompletedRevisions(finished.size());
		jobCountsByCommit.keySet().removeAll(finished);

		List<RevisionAnalysisProgress> progress = new ArrayList<>();
		List<CommitDescriptor> openCommits = new ArrayList<>(commitsWithWork);
		openCommits.sort(CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
		for (CommitDescriptor commit : openCommits) {
			int[] counts = jobCountsByCommit.getOrDefault(commit, new int[2]);
			progress.add(new RevisionAnalysisProgress(commit, counts[0], Math.max(counts[0], counts[1])));
		}
		progressIndex.setProgress(progress);
		return finished;
	}

	/** Describes a conflict that requires a rollback. */
	public static class ConflictInfo {

		/** The newer commit whose written results conflict. */
		private final CommitDescriptor conflictCommit;

		/** Constructor. */
		public ConflictInfo(CommitDescriptor conflictCommit) {
			this.conflictCommit = conflictCommit;
		}

		/** Returns the newer commit whose written results conflict. */
		public CommitDescriptor getConflictCommit() {
			return conflictCommit;
		}
	}
}
