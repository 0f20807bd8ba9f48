/*
 * Pairs each revision's analysis progress with its repository log entry to build the descriptor
 * list that the project and global progress services serialize; progress entries on ignored
 * branches or without a log entry are left out.
 */
package org.solmerio.engine.service.index;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.shared.data.AnalysisProgressDescriptor;

/** Base class for analysis progress services. */
public abstract class AnalysisProgressServiceBase extends SolmeRioServiceBase {

	/** Create the progress descriptor from progress and log indices. */
	protected List<AnalysisProgressDescriptor> createProgressDescriptors(ProjectAnalysisProgressIndex progressIndex,
			RepositoryLogIndex logIndex) throws StorageException {

		// The list keeps the order in which the progress index returns its entries, minus the ones
		// skipped below.
		List<AnalysisProgressDescriptor> result = new ArrayList<>();

		for (RevisionAnalysisProgress progress : progressIndex.getProgress()) {
			// Ignored-branch commits are dropped before the log lookup, so their log entries are
			// never read.
			if (SchedulingConstants.isOnIgnoredBranch(progress.getCommit())) {
				continue;
			}
			RepositoryLogEntry logEntry = logIndex.getEntry(progress.getCommit());
			// A progress entry whose commit has no log entry yields no descriptor instead of a
			// descriptor with a null log entry.
			if (logEntry == null) {
				continue;
			}
			result.add(new AnalysisProgressDescriptor(progress, logEntry));
		}

		return result;
	}
}
