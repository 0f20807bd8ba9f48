package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgress;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Represents and publishes project and branch analysis progress for a single project.
 */
public class ProjectProgressPublisher {

	/**
	 * Provides information on all completely analyzed revisions
	 */
	private final PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport;

	/**
	 * Writes branch analysis state
	 */
	private final BranchAnalysisStateIndex branchAnalysisStateIndex;

	/**
	 * Data on assigned jobs
	 */
	private final AssignedJobs assignedJobs;

	/**
	 * The job queue
	 */
	private final JobQueue jobQueue;

	/**
	 * Writes progress data
	 */
	private final ProjectAnalysisProgress progress;

	/** Unfinished commits found at the previous publication. */
	private Set<CommitDescriptor> previousUnfinishedCommits = new HashSet<>();

	/** First pre-announced commits found at the previous publication. */
	private List<CommitDescriptor> previousFirstPreAnnouncedCommits = new ArrayList<>();

	/** Constructor for ProjectProgressPublisher */
	public ProjectProgressPublisher(PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport,
			BranchAnalysisStateIndex branchAnalysisStateIndex, AssignedJobs assignedJobs, JobQueue jobQueue,
			ProjectAnalysisProgress progress) {
		this.completedRevisionSupport = completedRevisionSupport;
		this.branchAnalysisStateIndex = branchAnalysisStateIndex;
		this.assignedJobs = assignedJobs;
		this.jobQueue = jobQueue;
		this.progress = progress;
	}

	/**
	 * Publishes progress information (project and branch analysis state)
	 */
	public void publishProgress() throws StorageException {
		// Unfinished work is the union of assigned and queued jobs. Jobs without a scheduling
		// commit are left out, so they never count as open work.
		Set<CommitDescriptor> unfinishedCommits = CollectionUtils.unionSet(
				assignedJobs.getAllNonNullSchedulingCommits(), jobQueue.getAllNonNullSchedulingCommits());

		List<CommitDescriptor> finishedCommits = progress.updateOpenAndDoneWork(unfinishedCommits,
				completedRevisionSupport);

		// The project state depends only on the queue and assigned jobs being empty, not on the
		// commit sets computed above.
		updateProjectAnalysisState();
		updateBranchAnalysisStates(finishedCommits, unfinishedCommits);

	}

	/**
	 * Updates the project analysis state once project is ready for live analysis
	 */
	private void updateProjectAnalysisState() throws StorageException {
		// The state moves only from an intermediate state to LIVE_ANALYSIS, and only when nothing
		// is queued or assigned. It never moves back here.
		if (EAnalysisState.INTERMEDIATE_ANALYSIS_STATES.contains(progress.getAnalysisState())) {
			if (jobQueue.isEmpty() && assignedJobs.isEmpty()) {
				progress.setAnalysisState(EAnalysisState.LIVE_ANALYSIS);
			}
		}
	}

	/**
	 * Updates the state of a set of branches
	 */
	private void updateBranchAnalysisStates(List<CommitDescriptor> finishedCommits,
			Set<CommitDescriptor> unfinishedCommits) throws StorageException {

		List<CommitDescriptor> firstPreAnnouncedCommits = jobQueue.getFirstPreAnnouncedCommits();

		Set<String> branchesToUpdateState = calculateChangedBranches(finishedCommits, unfinishedCommits,
				firstPreAnnouncedCommits);

		// The index write is skipped when no branch changed.
		if (!branchesToUpdateState.isEmpty()) {
			branchAnalysisStateIndex.updateBranchAnalysisStates(branchesToUpdateState, finishedCommits,
					unfinishedCommits, firstPreAnnouncedCommits);
		}
	}

	/**
	 * Calculates the set of branches for which the state changed.
	 */
	private Set<String> calculateChangedBranches(List<CommitDescriptor> finishedCommits,
			Set<CommitDescriptor> unfinishedCommits, List<CommitDescriptor> firstPreAnnouncedCommits) {
		Set<String> branchesToUpdate = new HashSet<>();

		// Branches of finished commits are included on every call, regardless of the previous
		// snapshot.
		branchesToUpdate.addAll(CollectionUtils.map(finishedCommits, CommitDescriptor::getBranchName));

		// Only commits added since the last call are found (current minus previous). Commits that
		// dropped out of a set are picked up only if they also appear as finished.
		branchesToUpdate.addAll(getBranchesOfDifferenceSet(firstPreAnnouncedCommits, previousFirstPreAnnouncedCommits));
		branchesToUpdate.addAll(getBranchesOfDifferenceSet(unfinishedCommits, previousUnfinishedCommits));

		// Store the snapshots only after both differences are computed. The first call compares
		// against empty collections, so every current commit counts as changed.
		previousFirstPreAnnouncedCommits = firstPreAnnouncedCommits;
		previousUnfinishedCommits = unfinishedCommits;

		return branchesToUpdate;
	}

	/**
	 * Calculates the difference between two commit collections and returns the branches of the resulting set.
	 */
	private static List<String> getBranchesOfDifferenceSet(Collection<CommitDescriptor> currentCommits,
			Collection<CommitDescriptor> previousCommits) {
		return CollectionUtils.map(CollectionUtils.differenceSet(currentCommits, previousCommits),
				CommitDescriptor::getBranchName);
	}

}
