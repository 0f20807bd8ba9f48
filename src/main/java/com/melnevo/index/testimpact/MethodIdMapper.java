package com.melnevo.index.testimpact;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Describes how the {@link MethodId}s of the parent revisions of a commit map to those of the commit (the child
 * revision): for each parent (by its position in the commit DAG) the translation of its method ids and the methods
 * that were deleted, and the child methods whose body changed.
 */
public class MethodIdMapper {

	/** For each parent, the child method id of each parent method id whose id changed. */
	private final List<Map<MethodId, MethodId>> parentToChildMethodIds;

	/** For each parent, the parent method ids of the methods that no longer exist in the child. */
	private final List<Set<MethodId>> deletedMethodIds;

	/** The child method ids of the methods whose body changed. */
	private final Set<MethodId> methodIdsWithChangedMethodBody;

	/**
	 * Constructor. Parent method ids that are neither in the translation nor deleted keep their id in the child.
	 *
	 * @param parentToChildMethodIds for each parent, the changed ids (parent id to child id)
	 * @param deletedMethodIds for each parent, the ids of the deleted methods
	 * @param methodIdsWithChangedMethodBody the child ids of the methods whose body changed
	 */
	public MethodIdMapper(List<Map<MethodId, MethodId>> parentToChildMethodIds, List<Set<MethodId>> deletedMethodIds,
			Set<MethodId> methodIdsWithChangedMethodBody) {
		this.parentToChildMethodIds = parentToChildMethodIds;
		this.deletedMethodIds = deletedMethodIds;
		this.methodIdsWithChangedMethodBody = methodIdsWithChangedMethodBody;
	}

	/**
	 * Returns the child method id of the method id of the parent at the given position, or {@code null} if the method
	 * was deleted.
	 */
	public MethodId translateToNewMethodId(int parentIndex, MethodId parentMethodId) {
		if (deletedMethodIds.get(parentIndex).contains(parentMethodId)) {
			return null;
		}
		return parentToChildMethodIds.get(parentIndex).getOrDefault(parentMethodId, parentMethodId);
	}

	/**
	 * Returns the method ids of the parent at the given position whose methods were deleted, except those that another
	 * method of the parent takes in the child (as a method's id is its start offset).
	 */
	public Set<MethodId> getDeletedMethodIds(int parentIndex) {
		Set<MethodId> deleted = new HashSet<>(deletedMethodIds.get(parentIndex));
		deleted.removeAll(parentToChildMethodIds.get(parentIndex).values());
		return Collections.unmodifiableSet(deleted);
	}

	/** Returns the child method ids of the methods whose body changed. */
	public Set<MethodId> getMethodIdsInChildRevisionWithChangedMethodBody() {
		return Collections.unmodifiableSet(methodIdsWithChangedMethodBody);
	}
}
