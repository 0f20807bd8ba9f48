package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Index of the issues referenced by the commits of the repository (e.g. by ids in the commit messages), in both
 * directions: the issues of each commit and the commits of each issue.
 */
@Index(name = RepositoryCommitIssueMappingIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class RepositoryCommitIssueMappingIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "repository-commit-issue-mapping";

	/** Prefix of the keys of the commits of an issue. */
	private static final String ISSUE_PREFIX = "issue:";

	/** Prefix of the keys of the issues of a commit. */
	private static final String COMMIT_PREFIX = "commit:";

	/** Constructor. */
	public RepositoryCommitIssueMappingIndex(IStore store) {
		super(store);
	}

	/** Records that the commit references the issues. */
	public void addMapping(CommitDescriptor commit, List<String> issueIds) throws StorageException {
		List<String> issues = getIssuesForCommit(commit);
		for (String issueId : issueIds) {
			if (!issues.contains(issueId)) {
				issues.add(issueId);
			}
			List<CommitDescriptor> commits = getCommitsForIssue(issueId);
			if (!commits.contains(commit)) {
				commits.add(new CommitDescriptor(commit));
				store.putWithString(ISSUE_PREFIX + issueId, StorageUtils.serialize(new ArrayList<>(commits)));
			}
		}
		store.putWithString(COMMIT_PREFIX + commit, StorageUtils.serialize(new ArrayList<>(issues)));
	}

	/** Returns the ids of the issues referenced by the commit (empty if none). */
	public List<String> getIssuesForCommit(CommitDescriptor commit) throws StorageException {
		byte[] value = store.getWithString(COMMIT_PREFIX + commit);
		if (value == null) {
			return new ArrayList<>();
		}
		return StorageUtils.deserialize(value);
	}

	/** Returns the commits referencing the issue (empty if none). */
	public List<CommitDescriptor> getCommitsForIssue(String issueId) throws StorageException {
		byte[] value = store.getWithString(ISSUE_PREFIX + issueId);
		if (value == null) {
			return new ArrayList<>();
		}
		return StorageUtils.deserialize(value);
	}

	/** Returns the first and the last commit (by timestamp) referencing the issue, if any. */
	public Optional<FirstLastCommit> getFirstAndLastCommitForIssue(String issueId) throws StorageException {
		return toFirstLastCommit(getCommitsForIssue(issueId));
	}

	/** Returns the first and the last of the commits (by timestamp), if any. */
	/* package */static Optional<FirstLastCommit> toFirstLastCommit(List<CommitDescriptor> commits) {
		if (commits.isEmpty()) {
			return Optional.empty();
		}
		CommitDescriptor first = commits.stream().min(Comparator.comparingLong(CommitDescriptor::getTimestamp)).get();
		CommitDescriptor last = commits.stream().max(Comparator.comparingLong(CommitDescriptor::getTimestamp)).get();
		return Optional.of(new FirstLastCommit(first, last));
	}
}
