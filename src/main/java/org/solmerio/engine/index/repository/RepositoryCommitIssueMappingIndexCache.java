package org.solmerio.engine.index.repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Caches the commits per issue read from a {@link RepositoryCommitIssueMappingIndex}. */
public class RepositoryCommitIssueMappingIndexCache {

	/** The index. */
	private final RepositoryCommitIssueMappingIndex index;

	/** The cached commits per issue id. */
	private final Map<String, List<CommitDescriptor>> commitsByIssue = new HashMap<>();

	/** Creates the cache and loads the commits of the given issues. */
	public RepositoryCommitIssueMappingIndexCache(RepositoryCommitIssueMappingIndex index, List<String> issueIds)
			throws StorageException {
		this.index = index;
		for (String issueId : issueIds) {
			getCommitsForIssue(issueId);
		}
	}

	/** Returns the commits referencing the issue (loaded from the index on first access). */
	public List<CommitDescriptor> getCommitsForIssue(String issueId) throws StorageException {
		List<CommitDescriptor> commits = commitsByIssue.get(issueId);
		if (commits == null) {
			commits = index.getCommitsForIssue(issueId);
			commitsByIssue.put(issueId, commits);
		}
		return commits;
	}

	/** Returns the first and the last commit referencing the issue, if any. */
	public Optional<FirstLastCommit> getFirstAndLastCommitForIssue(String issueId) throws StorageException {
		return RepositoryCommitIssueMappingIndex.toFirstLastCommit(getCommitsForIssue(issueId));
	}
}
