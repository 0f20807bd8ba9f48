package com.melnevo.index.testgap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Information on one version of a method as stored in the {@link MethodInfoIndex}: its name, when its code was last
 * changed, the commit in which the information was last updated, and its predecessors. There is one predecessor per
 * parent commit of the update commit, given as the parent commit and the method key (see
 * {@link MethodInfoIndex#makeKeyFromPathAndRegion(String, OffsetBasedRegion)}) the method had there. If the method
 * did not exist in a parent, the predecessor is a dummy commit (see {@link #isDummyCommit(CommitDescriptor)}).
 */
public class MethodInfo implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The timestamp of dummy commits, which mark parents without predecessor. */
	private static final long DUMMY_COMMIT_TIMESTAMP = -1;

	/** The name of the method. */
	private final String methodName;

	/** The timestamp of the commit in which the code of the method was last changed. */
	private final long lastChangedTimestamp;

	/**
	 * The commit in which this information was last updated: the commit that last changed the code of the method, or
	 * the first commit of a branch that moved it since.
	 */
	private final CommitDescriptor lastInfoUpdateCommit;

	/** The predecessors: parent commits with the key of the method there (dummy commits for missing ones). */
	private final PairList<CommitDescriptor, String> predecessorCommitsWithKeys;

	/** Keys of other methods whose execution also counts as execution of this method (cross annotation). */
	private final HashSet<String> crossAnnotationKeys;

	/** Constructor. */
	public MethodInfo(String methodName, long lastChangedTimestamp, CommitDescriptor lastInfoUpdateCommit,
			PairList<CommitDescriptor, String> predecessorCommitsWithKeys, Set<String> crossAnnotationKeys) {
		this.methodName = methodName;
		this.lastChangedTimestamp = lastChangedTimestamp;
		this.lastInfoUpdateCommit = lastInfoUpdateCommit;
		this.predecessorCommitsWithKeys = new PairList<>(predecessorCommitsWithKeys);
		this.crossAnnotationKeys = new HashSet<>(crossAnnotationKeys);
	}

	/** Copy constructor that replaces the cross annotation keys. */
	protected MethodInfo(MethodInfo other, Set<String> crossAnnotationKeys) {
		this(other.methodName, other.lastChangedTimestamp, other.lastInfoUpdateCommit,
				other.predecessorCommitsWithKeys, crossAnnotationKeys);
	}

	/** Returns the name of the method. */
	public String getMethodName() {
		return methodName;
	}

	/** Returns the timestamp of the commit in which the code of the method was last changed. */
	public long getLastChangedTimestamp() {
		return lastChangedTimestamp;
	}

	/** Returns the commit in which this information was last updated. */
	public CommitDescriptor getLastInfoUpdateCommit() {
		return lastInfoUpdateCommit;
	}

	/** Returns the predecessors: parent commits with the key of the method there. */
	public PairList<CommitDescriptor, String> getPredecessorCommitsWithKeys() {
		return new PairList<>(predecessorCommitsWithKeys);
	}

	/** Returns the keys of other methods whose execution also counts as execution of this method. */
	public Set<String> getCrossAnnotationKeys() {
		return Collections.unmodifiableSet(crossAnnotationKeys);
	}

	/** Returns whether the given commit is a dummy commit, i.e. marks a parent in which the method did not exist. */
	public static boolean isDummyCommit(CommitDescriptor commit) {
		return commit == null || commit.getTimestamp() == DUMMY_COMMIT_TIMESTAMP;
	}

	/** Returns whether the method has no predecessor in any parent commit (i.e. it was added). */
	public boolean hasNoRealPredecessors() {
		for (int i = 0; i < predecessorCommitsWithKeys.size(); i++) {
			if (!isDummyCommit(predecessorCommitsWithKeys.getFirst(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns whether the method's code changed in the commit of this version: whether it has no real predecessor
	 * from a commit at or after its last change. A version that was only moved has its former version as predecessor.
	 */
	public boolean isCodeChangedInThisVersion() {
		for (int i = 0; i < predecessorCommitsWithKeys.size(); i++) {
			CommitDescriptor commit = predecessorCommitsWithKeys.getFirst(i);
			if (!isDummyCommit(commit) && commit.getTimestamp() >= lastChangedTimestamp) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the former versions of the method since its code last changed, newest first, read in the project storage:
	 * the version this one was only moved from, then the one that one was moved from, and so on; the last is the
	 * version whose code changed, unless its predecessor is not found.
	 */
	public List<AssociatedMethodInfo> calculateFormerVersionsSinceLastChange(
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		List<AssociatedMethodInfo> versions = new ArrayList<>();
		MethodInfo version = this;
		while (!version.isCodeChangedInThisVersion()) {
			List<AssociatedMethodInfo> predecessors = version.calculatePredecessors(projectStorageSystem);
			if (predecessors.isEmpty()) {
				break;
			}
			version = predecessors.get(0);
			versions.add(predecessors.get(0));
		}
		return versions;
	}

	/** Returns whether the last change of the method's code added it: whether it had no real predecessor then. */
	public boolean isAddedByLastChange(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		return isAddedByLastChange(calculateFormerVersionsSinceLastChange(projectStorageSystem));
	}

	/**
	 * Returns whether the last change of the method's code added it, given its former versions since that change (see
	 * {@link #calculateFormerVersionsSinceLastChange(SchemaAwareStorageSystem)}).
	 */
	public boolean isAddedByLastChange(List<AssociatedMethodInfo> formerVersions) {
		if (formerVersions.isEmpty()) {
			return hasNoRealPredecessors();
		}
		return formerVersions.get(formerVersions.size() - 1).hasNoRealPredecessors();
	}

	/** Returns the commits of all predecessors (including dummy commits). */
	public List<CommitDescriptor> extractPredecessorCommits() {
		return predecessorCommitsWithKeys.extractFirstList();
	}

	/** Returns the commit of the first real (non-dummy) predecessor, if any. */
	public Optional<CommitDescriptor> extractFirstPredecessorCommit() {
		for (int i = 0; i < predecessorCommitsWithKeys.size(); i++) {
			CommitDescriptor commit = predecessorCommitsWithKeys.getFirst(i);
			if (!isDummyCommit(commit)) {
				return Optional.of(commit);
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns the real predecessor on the given branch as commit and method key, or <code>null</code> if the method
	 * has no predecessor on that branch.
	 */
	public Pair<CommitDescriptor, String> extractPredecessorInBranch(String branchName) {
		for (int i = 0; i < predecessorCommitsWithKeys.size(); i++) {
			CommitDescriptor commit = predecessorCommitsWithKeys.getFirst(i);
			if (!isDummyCommit(commit) && commit.getBranchName().equals(branchName)) {
				return new Pair<>(commit, predecessorCommitsWithKeys.getSecond(i));
			}
		}
		return null;
	}

	/**
	 * Loads the real predecessors of this method from the {@link MethodInfoIndex} of the given project storage, each
	 * read at its commit. Predecessors that are not found in the index are skipped.
	 */
	public List<AssociatedMethodInfo> calculatePredecessors(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		List<AssociatedMethodInfo> predecessors = new ArrayList<>();
		for (int i = 0; i < predecessorCommitsWithKeys.size(); i++) {
			CommitDescriptor commit = predecessorCommitsWithKeys.getFirst(i);
			if (isDummyCommit(commit)) {
				continue;
			}
			String key = predecessorCommitsWithKeys.getSecond(i);
			String uniformPath = MethodInfoIndex.getUniformPath(key);
			OffsetBasedRegion region = MethodInfoIndex.getRegion(key);
			MethodInfoIndex index = projectStorageSystem.openProjectIndex(MethodInfoIndex.class,
					HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
			MethodInfo predecessor = index.getMethodInfo(uniformPath, region);
			if (predecessor != null) {
				predecessors.add(new AssociatedMethodInfo(predecessor, uniformPath, region));
			}
		}
		return predecessors;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return methodName + " (last changed " + lastChangedTimestamp + ", updated in " + lastInfoUpdateCommit + ")";
	}
}
