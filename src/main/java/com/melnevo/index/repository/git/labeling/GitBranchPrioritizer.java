package com.melnevo.index.repository.git.labeling;

import java.util.Comparator;
import java.util.Objects;
import java.util.regex.Pattern;

import org.solmerio.engine.core.pattern.PatternList;

/**
 * Orders branch names by their importance for the git structure: the default
 * branch is the most important one, followed by the branches matched by the
 * important branch patterns (a branch matched by an earlier pattern is more
 * important), followed by all other branches. Branches of the same rank are
 * ordered by name, so the order is total and deterministic.
 */
public class GitBranchPrioritizer implements Comparator<String> {

	/** The name of the default branch. */
	private final String defaultBranchName;

	/** The patterns of the important branches, most important first. */
	private final PatternList importantBranchPatterns;

	/** Constructor. */
	public GitBranchPrioritizer(String defaultBranchName, PatternList importantBranchPatterns) {
		this.defaultBranchName = defaultBranchName;
		if (importantBranchPatterns == null) {
			importantBranchPatterns = new PatternList();
		}
		this.importantBranchPatterns = importantBranchPatterns;
	}

	/**
	 * Returns the rank of the given branch: 0 for the default branch, 1 + the
	 * index of the first matching important branch pattern, or
	 * {@link Integer#MAX_VALUE} for all other branches. Lower ranks are more
	 * important.
	 */
	private int getRank(String branchName) {
		if (Objects.equals(defaultBranchName, branchName)) {
			return 0;
		}
		if (branchName == null) {
			return Integer.MAX_VALUE;
		}
		for (int i = 0; i < importantBranchPatterns.size(); i++) {
			Pattern pattern = importantBranchPatterns.get(i);
			if (pattern.matcher(branchName).matches()) {
				return i + 1;
			}
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * Compares two branch names: a more important branch is smaller. Branches
	 * of the same rank are ordered by name, <code>null</code> last.
	 */
	@Override
	public int compare(String branchName1, String branchName2) {
		int result = Integer.compare(getRank(branchName1), getRank(branchName2));
		if (result != 0) {
			return result;
		}
		return Comparator.nullsLast(Comparator.<String> naturalOrder()).compare(branchName1, branchName2);
	}

	/**
	 * Returns whether the first branch is of strictly higher importance than the
	 * second one, i.e. has a lower rank (the name order does not count here).
	 */
	public boolean hasHigherImportance(String branchName, String otherBranchName) {
		return getRank(branchName) < getRank(otherBranchName);
	}
}
