package com.melnevo.service.findings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for services that analyze the changes between two commits (the delta): the start commit is given by
 * the parameter {@value #START_COMMIT_PARAMETER}, the end commit by {@value #END_COMMIT_PARAMETER} (the head of the
 * default branch if missing). The target of the query is the uniform path the analysis is restricted to.
 */
public abstract class DeltaAnalysisServiceBase extends AnalysisAwareQueryBasedCachingService {

	/** Name of the parameter of the start commit. */
	public static final String START_COMMIT_PARAMETER = "t1";

	/** Name of the parameter of the end commit. */
	public static final String END_COMMIT_PARAMETER = "t2";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();
		query.requireParameter(START_COMMIT_PARAMETER);
		CommitDescriptor startCommit = parseCommit(query.getStringParameter(START_COMMIT_PARAMETER));
		CommitDescriptor endCommit = parseCommit(query.getStringParameter(END_COMMIT_PARAMETER));
		if (startCommit.getTimestamp() > endCommit.getTimestamp()) {
			throw new BadRequestException("The start commit " + startCommit + " lies after the end commit " + endCommit);
		}
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(endCommit.getBranchName(),
				endCommit.getTimestamp());
		return serializeObjectToHttp(processQuery(query, uniformPath, startCommit, endCommit, historyAccessOption),
				query);
	}

	/** Computes the result of the query for the given path and commits. */
	protected abstract Object processQuery(HttpQuery query, String uniformPath, CommitDescriptor startCommit,
			CommitDescriptor endCommit, HistoryAccessOption historyAccessOption)
			throws StorageException, BadRequestException;

	/**
	 * Returns the commits after the start commit up to and including the end commit (following all parents), newest
	 * first, that changed a file at or below the given path (all commits if the path is empty).
	 */
	protected List<CommitDescriptor> getRelevantCommits(CommitDescriptor startCommit, CommitDescriptor endCommit,
			String uniformPath) throws StorageException {
		List<CommitDescriptor> commits = new ArrayList<>();
		for (CommitDescriptor commit : openCommitDescriptorIndex().getCommitHistory(endCommit,
				startCommit.getTimestamp())) {
			if (!commit.equals(startCommit) && commit.getTimestamp() > startCommit.getTimestamp()) {
				commits.add(commit);
			}
		}
		if (StringUtils.isEmpty(uniformPath)) {
			return commits;
		}
		Set<CommitDescriptor> commitsAtPath = openProjectIndex(RepositoryLogFileIndex.class, null)
				.getCommitsWithEntriesAtPaths(commits, Collections.singletonList(uniformPath));
		commits.removeIf(commit -> !commitsAtPath.contains(commit));
		return commits;
	}
}
