package org.solmerio.engine.service.api.util;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Utility for translating an {@link UnresolvedCommitDescriptor} into a resolved {@link CommitDescriptor}
 */
public class UnresolvedCommitDescriptorUtils {

	/** Pattern for (service-level) commits with or without parent index (e.g. HEADp2) */
	public static final Pattern SERVICE_COMMIT_PATTERN = Pattern.compile("(?:(.+):)?(HEAD|\\d+)(?:p(\\d+))?");

	/** Parse a commit string into a {@link UnresolvedCommitDescriptor} */
	public static UnresolvedCommitDescriptor parseCommit(String commitString) throws BadRequestException {
		if (commitString == null) {
			return new UnresolvedCommitDescriptor(null, Long.MAX_VALUE);
		}

		Matcher matcher = SERVICE_COMMIT_PATTERN.matcher(commitString);
		if (!matcher.matches()) {
			throw new BadRequestException("Invalid timestamp format: " + commitString + " (expecting "
					+ SERVICE_COMMIT_PATTERN.pattern() + ')');
		}

		String branchName = matcher.group(1);
		return new UnresolvedCommitDescriptor(branchName, parseTimestamp(commitString, matcher),
				parseParentIndex(matcher));
	}

	/** Parses the timestamp from the given matcher */
	private static long parseTimestamp(String commitString, Matcher matcher) {
		if ("HEAD".equals(matcher.group(2))) {
			return Long.MAX_VALUE;
		}
		try {
			long timestamp = Long.parseLong(matcher.group(2));
			if (timestamp <= 0) {
				throw new BadRequestException("Timestamp must be positive: " + commitString);
			}
			return timestamp;
		} catch (NumberFormatException e) {
			throw new BadRequestException("Invalid timestamp: " + commitString);
		}
	}

	/** Parse the parent index from the given matcher */
	private static int parseParentIndex(Matcher matcher) {
		try {
			return Optional.ofNullable(matcher.group(3)).map(Integer::parseInt).orElse(0);
		} catch (NumberFormatException e) {
			throw new BadRequestException("Invalid parent index: " + matcher.group());
		}
	}

	/** Resolves all unspecified parameters of the commit */
	public static CommitDescriptor resolve(UnresolvedCommitDescriptor unresolvedCommitDescriptor,
			IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory) throws StorageException {
		String branchName = unresolvedCommitDescriptor.getBranchName();
		if (branchName == null) {
			branchName = getDefaultBranchName(commitDescriptorIndexFactory);
		}

		long timestamp = unresolvedCommitDescriptor.getTimestamp();

		CommitDescriptor commit = new CommitDescriptor(branchName, timestamp);

		// access parents
		int parentIndex = unresolvedCommitDescriptor.getParentIndex();
		if (parentIndex > 0) {
			CommitDescriptorIndex commitDescriptorIndex = commitDescriptorIndexFactory.create();

			// Limits the number of resolved parents to avoid long running requests.
			for (int i = 0; i < Math.min(parentIndex, 1000); i++) {
				commit = resolveParent(commit, commitDescriptorIndex);
			}
		}

		return commit;
	}

	/**
	 * Gets the parent of this commit. If there are multiple parents (as may occur due to merges) the first parent is
	 * picked. If no parent is known, a commit with timestamp 1 on the same branch is returned.
	 */
	public static CommitDescriptor resolveParent(CommitDescriptor commit, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		ParentedCommitDescriptor parentedCommit = commitDescriptorIndex.getCommit(commit);
		if (parentedCommit != null && !parentedCommit.getParentCommits().isEmpty()) {
			return parentedCommit.getParentCommits().get(0);
		}
		return new CommitDescriptor(commit.getBranchName(), 1L);
	}

	/** Returns the default branch name given a commit descriptor index */
	private static String getDefaultBranchName(IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory)
			throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = commitDescriptorIndexFactory.create();
		return commitDescriptorIndex.getDefaultBranchName();
	}

	/** Parses and resolves a commit string */
	public static CommitDescriptor parseAndResolveCommit(String commitString,
			IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory) throws StorageException {
		return resolve(parseCommit(commitString), commitDescriptorIndexFactory);
	}

}
