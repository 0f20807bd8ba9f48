package com.melnevo.index.utils;

import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * This helper class provides utility methods to adjust timestamps for uploads without a commit and we don't know commit
 * e.g. findingBlacklistUploads.
 */
public class ExternalUploadUtils {

	/**
	 * The default number of milliseconds an upload to external LSS is shifted from the given upload timestamp.
	 */
	public static final int UPLOAD_TO_CODE_COMMIT_OFFSET = 20;

	/**
	 * Branch name for external analysis uploads. We are not really interested in branches for uploads, so just use
	 * this name for all. On index and query, all names are replaced by the respective default branch name.
	 * <p>
	 * By using this name, we also ensure that this upload is technically not associated with the default branch.
	 */
	public static final String DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS = "##ext-main-branch##";

	/**
	 * Resolves the artificial branch name for external uploads into the given default branch name. Expects the replaced
	 * string to not appear anywhere normally in the record names.
	 */
	public static CommitDescriptor resolveArtificialToNormalBranchName(CommitDescriptor commit,
			String defaultBranchName) {
		// Only the branch name changes and the timestamp is kept. Any other branch returns the
		// same descriptor instance.
		if (DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS.equals(commit.getBranchName())) {
			return new CommitDescriptor(defaultBranchName, commit.getTimestamp());
		}
		return commit;
	}

	/** Resolves the given normal branch name into the artificial upload branch name, if necessary. */
	public static String resolveNormalToArtificialBranchName(String branchName, String defaultBranchName) {
		// equals is called on defaultBranchName, so it must not be null. A null branchName is
		// returned unchanged.
		if (defaultBranchName.equals(branchName)) {
			return DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS;
		}
		return branchName;
	}

	/** Resolves the given normal branch name into the artificial upload branch name, if necessary. */
	public static CommitDescriptor resolveNormalToArtificialBranchName(CommitDescriptor commit,
			String defaultBranchName) {
		return new CommitDescriptor(resolveNormalToArtificialBranchName(commit.getBranchName(), defaultBranchName),
				commit.getTimestamp());
	}

	/**
	 * Resolves the artificial branch name for external uploads into the given default branch name. Expects the replaced
	 * string to not appear anywhere normally in the record names.
	 */
	public static ParentedCommitDescriptor resolveArtificialToNormalBranchName(ParentedCommitDescriptor commit,
			String defaultBranchName) {
		// Parents get the same replacement, so neither the commit nor its parents keep the
		// artificial name.
		return new ParentedCommitDescriptor(resolveArtificialToNormalBranchName((CommitDescriptor) commit,
				defaultBranchName),
				CollectionUtils.map(commit.getParentCommits(),
						parent -> resolveArtificialToNormalBranchName(parent, defaultBranchName)));
	}

	/**
	 * Similar to {@link #resolveArtificialToNormalBranchName(CommitDescriptor, String)} but for string branch names
	 * only.
	 */
	public static String resolveArtificialToNormalBranchName(String actualBranchName, String defaultBranchName) {
		if (DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS.equals(actualBranchName)) {
			return defaultBranchName;
		}
		return actualBranchName;
	}

	/**
	 * Returns a unique and adjusted {@link CommitDescriptor} for the given upload. A HEAD commit is replaced by the
	 * current time. The timestamp is then shifted by {@link #UPLOAD_TO_CODE_COMMIT_OFFSET} milliseconds and further
	 * incremented until it does not clash with an existing commit on the upload branch.
	 */
	public static CommitDescriptor getAdjustedCommit(CommitDescriptor uploadCommit, IStore uploadStore)
			throws StorageException {
		long adjustedTimestamp = uploadCommit.getTimestamp();
		// For HEAD uploads the given timestamp is discarded, so repeated HEAD uploads differ only
		// by the current time.
		if (uploadCommit.isHeadCommit()) {
			// Replace HEAD with current time
			adjustedTimestamp = DateUtils.getNow().getTime();
		}

		// Collects the timestamp part of every commit key on the upload branch, so the loop below
		// can skip timestamps already taken.
		Set<Long> commitKeys = BranchedStoreUtils.getCommitKeysForBranch(uploadStore, uploadCommit.getBranchName())
				.stream().map(BranchedStoreUtils::parseCommitKey).map(Pair::getSecond).collect(Collectors.toSet());

		// The offset is added after the HEAD replacement too. Example: upload at 1000 with commits
		// at 1020 and 1021 gives 1022.
		adjustedTimestamp += UPLOAD_TO_CODE_COMMIT_OFFSET;
		while (commitKeys.contains(adjustedTimestamp)) {
			adjustedTimestamp += 1;
		}

		return new CommitDescriptor(uploadCommit.getBranchName(), adjustedTimestamp);
	}

	/**
	 * Uses the given repository identifier to decide whether it is an actual code repository or only some dummy name
	 * used for external uploads.
	 */
	public static boolean isCodeRepository(String repositoryIdentifier) {
		// Exact, case-sensitive comparison against the dummy identifiers. Any other string counts
		// as a code repository, and a null identifier throws.
		return !repositoryIdentifier.equals("external analysis") && !repositoryIdentifier.equals("architecture upload")
				&& !repositoryIdentifier.equals("Finding blacklist uploads");
	}

}
