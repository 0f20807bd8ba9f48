package com.melnevo.index.tracking;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The finding churn of a commit: the findings added and removed by it, the findings in code changed by it and, for
 * merge commits, the findings that were added or removed on a merged branch.
 */
public class FindingChurnList extends CommitAssociatedObjectBase {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Findings added in the commit. */
	private Set<TrackedFinding> addedFindings = new HashSet<>();

	/** Findings removed in the commit. */
	private Set<TrackedFinding> removedFindings = new HashSet<>();

	/** Existing findings in code changed by the commit. */
	private Set<TrackedFinding> findingsInChangedCode = new HashSet<>();

	/** Findings that a merge brings in, which were added on the merged branch. */
	private Set<TrackedFinding> findingsAddedInBranch = new HashSet<>();

	/** Findings that a merge removes, which were removed on the merged branch. */
	private Set<TrackedFinding> findingsRemovedInBranch = new HashSet<>();

	/** Constructor. */
	public FindingChurnList(CommitDescriptor commit) {
		super(commit);
	}

	/** Returns the findings added in the commit. */
	public Set<TrackedFinding> getAddedFindings() {
		return addedFindings;
	}

	/** Adds findings added in the commit. */
	public void addAddedFindings(Collection<TrackedFinding> findings) {
		addedFindings.addAll(findings);
	}

	/** Replaces the findings added in the commit. */
	public void replaceAddedFindings(Set<TrackedFinding> findings) {
		addedFindings = new HashSet<>(findings);
	}

	/** Returns the findings removed in the commit. */
	public Set<TrackedFinding> getRemovedFindings() {
		return removedFindings;
	}

	/** Adds findings removed in the commit. */
	public void addRemovedFindings(Collection<TrackedFinding> findings) {
		removedFindings.addAll(findings);
	}

	/** Replaces the findings removed in the commit. */
	public void replaceRemovedFindings(Set<TrackedFinding> findings) {
		removedFindings = new HashSet<>(findings);
	}

	/** Returns the findings in code changed by the commit. */
	public Set<TrackedFinding> getFindingsInChangedCode() {
		return findingsInChangedCode;
	}

	/** Adds findings in code changed by the commit. */
	public void addFindingsInChangedCode(Collection<TrackedFinding> findings) {
		findingsInChangedCode.addAll(findings);
	}

	/** Replaces the findings in code changed by the commit. */
	public void replaceFindingsInChangedCode(Set<TrackedFinding> findings) {
		findingsInChangedCode = new HashSet<>(findings);
	}

	/** Returns the findings that were added on a merged branch. */
	public Set<TrackedFinding> getFindingsAddedInBranch() {
		return findingsAddedInBranch;
	}

	/** Replaces the findings that were added on a merged branch. */
	public void replaceFindingsAddedInBranch(Set<TrackedFinding> findings) {
		findingsAddedInBranch = new HashSet<>(findings);
	}

	/** Returns the findings that were removed on a merged branch. */
	public Set<TrackedFinding> getFindingsRemovedInBranch() {
		return findingsRemovedInBranch;
	}

	/** Replaces the findings that were removed on a merged branch. */
	public void replaceFindingsRemovedInBranch(Set<TrackedFinding> findings) {
		findingsRemovedInBranch = new HashSet<>(findings);
	}

	/**
	 * Registers added findings that were matched to findings of a merged branch (pairs of branch finding and finding
	 * of this commit): they were not added by this commit but on the branch.
	 */
	public void registerFindingsAddedInBranch(PairList<TrackedFinding, TrackedFinding> branchAndMergeFindings) {
		for (TrackedFinding mergeFinding : branchAndMergeFindings.extractSecondList()) {
			addedFindings.remove(mergeFinding);
			findingsAddedInBranch.add(mergeFinding);
		}
	}

	/**
	 * Registers removed findings that were matched to findings removed on a merged branch (pairs of branch finding
	 * and finding of this commit): they were not removed by this commit but on the branch.
	 */
	public void registerFindingsRemovedInBranch(PairList<TrackedFinding, TrackedFinding> branchAndMergeFindings) {
		for (TrackedFinding mergeFinding : branchAndMergeFindings.extractSecondList()) {
			removedFindings.remove(mergeFinding);
			findingsRemovedInBranch.add(mergeFinding);
		}
	}

	/** Returns all findings of this churn list by their id. */
	public Map<String, TrackedFinding> getAllFindings() {
		Map<String, TrackedFinding> result = new HashMap<>();
		for (Set<TrackedFinding> findings : List.of(addedFindings, removedFindings, findingsInChangedCode,
				findingsAddedInBranch, findingsRemovedInBranch)) {
			for (TrackedFinding finding : findings) {
				result.put(finding.getId(), finding);
			}
		}
		return result;
	}
}
