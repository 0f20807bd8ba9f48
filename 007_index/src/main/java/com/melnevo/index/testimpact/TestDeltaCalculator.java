package com.melnevo.index.testimpact;

import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeBaseResolver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * This class is responsible for calculating the tests which changed on a
 * revision compared to its parents.
 */
public class TestDeltaCalculator {

	/**
	 * Generates the delta of modified tests in the provided revision compared
	 * to its parents. This is required since there may be multiple parents when
	 * merging branches. If a test is modified on any of the parent's branches
	 * it will be included in the child's {@link TestsToMethodsMapIndex} and
	 * {@link CoverageUnitSourceVersionIndex}. This is to account for cases
	 * where a test result is missing on a branch that otherwise includes the
	 * results. If a test is changed but no dependent code unit was changed, the
	 * methods are identical even after the update (each method in the set may
	 * represent a different version of the test though).
	 *
	 * @param currentCommit the revision for which the test delta should be
	 *                      computed
	 * @param commitDescriptorIndex the index containing commit information
	 * @param testwiseCoverageChangeIndex the {@link CoverageUnitChangeIndex} to
	 *                                    determine which tests were affected
	 *                                    by a commit.
	 */
	public static Set<PartitionAndPath> getTestDelta(ParentedCommitDescriptor currentCommit,
													 CommitDescriptorIndex commitDescriptorIndex,
													 CoverageUnitChangeIndex testwiseCoverageChangeIndex)
			throws StorageException {
		// A commit with a single parent has no unmerged commits, so it yields an empty delta.
		List<ParentedCommitDescriptor> unmergedCommits = getUnmergedCommits(currentCommit,
				commitDescriptorIndex);
		// Commits without a change entry come back as null and are dropped here.
		List<CoverageUnitChangeEntry> testChangeEntries = CollectionUtils
				.filterNullEntries(testwiseCoverageChangeIndex.getEntries(unmergedCommits));

		// A set is used so that a test changed on one branch and deleted on another appears only
		// once.
		Set<PartitionAndPath> changedOrDeletedTests = new HashSet<>();
		for (CoverageUnitChangeEntry testChangeEntry : testChangeEntries) {
			changedOrDeletedTests.addAll(testChangeEntry.getChangedTests());
			changedOrDeletedTests.addAll(testChangeEntry.getDeletedTests());
		}
		return changedOrDeletedTests;
	}

	/**
	 * Returns the {@link ParentedCommitDescriptor}s from parents besides the
	 * first one. For merge commits, only these commits contain information
	 * about tests that are not part of the first parent.
	 *
	 * @param currentCommit the revision for which the unmerged commits should
	 *                      be returned
	 * @param commitDescriptorIndex the index containing commit information
	 */
	public static List<ParentedCommitDescriptor> getUnmergedCommits(ParentedCommitDescriptor currentCommit,
																	CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		List<ParentedCommitDescriptor> unmergedCommits = new ArrayList<>();
		UnmodifiableList<CommitDescriptor> parentCommits = currentCommit.getParentCommits();

		// If there is only one parent this loop will be ignored. In case of
		// merges, the index 0 will be skipped because we only want to compare
		// the target commit with other branches but not with itself.
		for (int i = 1; i < parentCommits.size(); i++) {
			// Each additional parent is compared with the first parent only, never with the other
			// parents. For parents P0, P1 and P2, the branches of P1 and P2 are each taken
			// relative to P0. The list can hold duplicates, which the caller folds into a set.
			unmergedCommits.addAll(getCommitsToBeMerged(currentCommit.getFirstParentCommit(),
					parentCommits.get(i), commitDescriptorIndex));
		}
		return unmergedCommits;
	}

	/**
	 * Returns the list of {@link ParentedCommitDescriptor}s from the merged
	 * branches. It is assumed that the source and target commit are not on the
	 * same branch, otherwise it would not make sense to merge.
	 * <p>
	 * 
	 * Example: all commits are having a timestamp corresponding to the
	 * alphabetical position (e.g. t = timestamp of commit C is 2)
	 * 
	 * In the following example, we want to merge commit M (part of main) to
	 * commit A (part of feature branch) which means that we have to consider
	 * commit M and commit D. Since F is equivalent to A, we will not consider D
	 * <pre>
	 * ---- F - G - H---- main
	 *         \        /
	 *          \      B
	 *           D    /
	 *            \  C
	 *             \/
	 *             A - M ---- feature7
	 * </pre>
	 * 
	 * The following example shows why commits D,E, and F have to be considered
	 * despite F containing the same code as the source commit feature6. It
	 * shows how in one of the subsequent commits artifacts could get added that
	 * are only covered by feature2, so feature2 can not be excluded.
	 * <pre>
	 * ------ main
	 *         \      /
	 *          \    F
	 *           \  /
	 *           A-E
	 * C ------ / 
	 * | \     /
	 * |  D- C-
	 * |    /
	 * A- B- ---------------- feature2
	 * </pre>
	 * 
	 * The following example shows why commit D has to be considered despite it
	 * being removed later
	 * 
	 * <pre>
	 * ---------  main
	 *         \ /
	 *  -C--  / F
	 * |    /  /
	 * |  D- E
	 * |    /
	 * A- B- ---------------- feature1
	 * </pre>
	 * 
	 * @param targetCommit the revision that the source commit is about to be
	 *                     merged into. Commits until a common ancestor of
	 *                     source and target commit is found are considered.
	 *                     This means all modified tests since that commit are
	 *                     not part of this method although they have not been
	 *                     merged into the target yet.
	 * @param sourceCommit the revision that is merged into the target commit
	 */
	private static List<ParentedCommitDescriptor> getCommitsToBeMerged(CommitDescriptor targetCommit,
																	   CommitDescriptor sourceCommit,
																	   CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		// Source is passed first and target second. The source's ancestors down to the merge base
		// are the commits that target lacks. Without a merge base, the source's full history is
		// used instead.
		Optional<MergeBaseInfo> mergeBaseInfo = MergeBaseResolver
				.computeMergeBaseInfo(sourceCommit, targetCommit, commitDescriptorIndex);

		if (mergeBaseInfo.isPresent()) {
			// If a common ancestor has been found, we know that we have to
			// consider all commits that are on the source branch.
			return mergeBaseInfo.get().getAncestorsOfSource();
		}

		// if there is no common ancestor, we need to consider all the commits
		// of the source as well.
		return commitDescriptorIndex.getCommitHistory(sourceCommit, 0L);
	}

}
