package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * The methods that were added, changed or deleted in a commit, computed from the delta of the {@link MethodInfoIndex}
 * (whose keys are uniform paths) by comparing the method infos of the changed files in the current and the previous
 * revision.
 */
public class MethodInfoDelta {

	/** Methods that are new and have no predecessor in any parent. */
	private final List<AssociatedMethodInfo> addedMethods = new ArrayList<>();

	/** Methods whose info changed and that have a predecessor in at least one parent. */
	private final List<ChangedMethod> changedLocations = new ArrayList<>();

	/** Locations of the previous revision at which no method exists any more. */
	private final List<MethodLocation> deletedLocations = new ArrayList<>();

	/**
	 * Constructor.
	 *
	 * @param methodInfoDelta
	 *            the changed keys (uniform paths) of the method info index in the commit.
	 * @param methodInfoIndex
	 *            the method info index at the commit.
	 * @param oldMethodInfoIndex
	 *            the method info index at the previous revision.
	 */
	public MethodInfoDelta(KeyDelta methodInfoDelta, MethodInfoIndex methodInfoIndex,
			MethodInfoIndex oldMethodInfoIndex) throws StorageException {
		Set<String> uniformPaths = new HashSet<>(methodInfoDelta.getAllKeysAsStrings());
		List<String> sortedPaths = new ArrayList<>(uniformPaths);
		Collections.sort(sortedPaths);

		List<MethodInfoContainer> newContainers = methodInfoIndex.getValues(sortedPaths);
		List<MethodInfoContainer> oldContainers = oldMethodInfoIndex.getValues(sortedPaths);
		for (int i = 0; i < sortedPaths.size(); i++) {
			compareFile(sortedPaths.get(i), newContainers.get(i), oldContainers.get(i));
		}
	}

	/** Compares the method infos of one file in the current and previous revision. */
	private void compareFile(String uniformPath, MethodInfoContainer newContainer, MethodInfoContainer oldContainer) {
		List<AssociatedMethodInfo> newMethods = new ArrayList<>();
		if (newContainer != null) {
			for (OffsetBasedRegion region : newContainer.keySet()) {
				newMethods.add(new AssociatedMethodInfo(newContainer.getMethodInfo(region), uniformPath, region));
			}
		}
		Collections.sort(newMethods, (first, second) -> first.getLocation().compareTo(second.getLocation()));

		for (AssociatedMethodInfo newMethod : newMethods) {
			MethodInfo oldMethod = null;
			if (oldContainer != null) {
				oldMethod = oldContainer.getMethodInfo(newMethod.getAssociatedRegion());
			}
			if (oldMethod != null
					&& Objects.equals(oldMethod.getLastInfoUpdateCommit(), newMethod.getLastInfoUpdateCommit())
					&& oldMethod.getPredecessorCommitsWithKeys().equals(newMethod.getPredecessorCommitsWithKeys())) {
				continue;
			}
			if (newMethod.hasNoRealPredecessors()) {
				addedMethods.add(newMethod);
			} else {
				changedLocations.add(new ChangedMethod(newMethod));
			}
		}

		if (oldContainer != null) {
			List<MethodLocation> deleted = new ArrayList<>();
			for (OffsetBasedRegion region : oldContainer.keySet()) {
				if (newContainer == null || newContainer.getMethodInfo(region) == null) {
					deleted.add(new MethodLocation(uniformPath, region));
				}
			}
			Collections.sort(deleted);
			deletedLocations.addAll(deleted);
		}
	}

	/** Returns the methods that are new and have no predecessor in any parent. */
	public List<AssociatedMethodInfo> getAddedMethods() {
		return Collections.unmodifiableList(addedMethods);
	}

	/** Returns the methods whose info changed and that have a predecessor in at least one parent. */
	public List<ChangedMethod> getChangedLocations() {
		return Collections.unmodifiableList(changedLocations);
	}

	/** Returns the locations of the previous revision at which no method exists any more. */
	public List<MethodLocation> getDeletedLocations() {
		return Collections.unmodifiableList(deletedLocations);
	}

	/**
	 * A method whose info changed in the commit and that has a predecessor in at least one parent: the code of the
	 * method changed, or it was moved, or it was merged from another branch.
	 */
	public static class ChangedMethod {

		/** The location of the method. */
		private final MethodLocation location;

		/**
		 * The location of the predecessor per parent of the commit, in the order of the parents (<code>null</code>
		 * where the method has no predecessor in that parent).
		 */
		private final List<MethodLocation> predecessors = new ArrayList<>();

		/** Whether the commit is a merge commit (has more than one parent). */
		private final boolean fromMergeCommit;

		/** Whether the code of the method changed in the commit (rather than the method only being moved or merged). */
		private final boolean realChange;

		/** Constructor. */
		private ChangedMethod(AssociatedMethodInfo methodInfo) {
			location = methodInfo.getLocation();
			PairList<CommitDescriptor, String> predecessorCommitsWithKeys = methodInfo.getPredecessorCommitsWithKeys();
			for (int i = 0; i < predecessorCommitsWithKeys.size(); i++) {
				if (MethodInfo.isDummyCommit(predecessorCommitsWithKeys.getFirst(i))) {
					predecessors.add(null);
				} else {
					String key = predecessorCommitsWithKeys.getSecond(i);
					predecessors.add(
							new MethodLocation(MethodInfoIndex.getUniformPath(key), MethodInfoIndex.getRegion(key)));
				}
			}
			fromMergeCommit = predecessorCommitsWithKeys.size() > 1;
			realChange = methodInfo.isCodeChangedInThisVersion();
		}

		/** Returns the location of the method. */
		public MethodLocation getLocation() {
			return location;
		}

		/**
		 * Returns the location of the predecessor per parent of the commit, in the order of the parents
		 * (<code>null</code> where the method has no predecessor in that parent).
		 */
		public List<MethodLocation> getPredecessors() {
			return Collections.unmodifiableList(predecessors);
		}

		/** Returns whether the commit is a merge commit. */
		public boolean isFromMergeCommit() {
			return fromMergeCommit;
		}

		/** Returns whether the code of the method changed in the commit. */
		public boolean isRealChange() {
			return realChange;
		}

		/** Returns whether the method was changed while resolving a merge conflict (changed in a merge commit). */
		public boolean isMergeConflictResolution() {
			return fromMergeCommit && realChange;
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object other) {
			return other instanceof ChangedMethod && location.equals(((ChangedMethod) other).location);
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			return location.hashCode();
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return location + " (predecessors: " + predecessors + ")";
		}
	}
}
