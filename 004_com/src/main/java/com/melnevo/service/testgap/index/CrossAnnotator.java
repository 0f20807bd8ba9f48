package com.melnevo.service.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Helper that handles the "cross annotation keys" of method infos when checking whether methods were executed. */
public class CrossAnnotator {

	private final List<ExecutedMethodIndex> executionIndexes;
	private final SchemaAwareStorageSystem projectStorageSystem;
	private final BiPredicate<MethodInfo, MethodInfo> shouldBeConsideredForCrossAnnotationPredicate;

	private CrossAnnotator(List<ExecutedMethodIndex> executionIndexes, SchemaAwareStorageSystem projectStorageSystem,
			BiPredicate<MethodInfo, MethodInfo> shouldBeConsideredForCrossAnnotationPredicate) {
		this.executionIndexes = executionIndexes;
		this.projectStorageSystem = projectStorageSystem;
		this.shouldBeConsideredForCrossAnnotationPredicate = shouldBeConsideredForCrossAnnotationPredicate;
	}

	/** Returns whether the given AssociatedMethodInfo has been executed according to any of the ExecutedMethodIndex of this Annotator.
	 * Also takes any cross annotation keys into consideration. */
	public boolean isExecutedByCrossAnnotation(AssociatedMethodInfo methodInfo) throws StorageException {
		// With no indexes nothing can count as executed, so this returns before the predecessor
		// walk, which reads storage and may throw StorageException.
		if (executionIndexes.isEmpty()) {
			// no need to create a method info in this case
			return false;
		}

		AssociatedMethodInfo methodInfoForCrossAnnotation = createMethodInfoForCrossAnnotation(projectStorageSystem,
				methodInfo);
		return isExecuted(executionIndexes, methodInfoForCrossAnnotation);
	}

	/** Returns whether the last change of the method's code added it, read in the project storage. */
	public boolean isAddedByLastChange(AssociatedMethodInfo methodInfo) throws StorageException {
		return methodInfo.isAddedByLastChange(projectStorageSystem);
	}

	/** Returns the former versions of the method since its code last changed, read in the project storage. */
	public List<AssociatedMethodInfo> calculateFormerVersionsSinceLastChange(AssociatedMethodInfo methodInfo)
			throws StorageException {
		return methodInfo.calculateFormerVersionsSinceLastChange(projectStorageSystem);
	}

	/** Given a method info, creates a new method info that contains all cross annotation keys found to be relevant for
	 * this method info.
	 */
	private AssociatedMethodInfo createMethodInfoForCrossAnnotation(SchemaAwareStorageSystem projectStorageSystem,
			AssociatedMethodInfo methodInfo) throws StorageException {
		Set<String> crossAnnotationKeys = new HashSet<>();

		// The method is passed as both the assessed method and the first ancestor, so its own
		// entry key is added only if the predicate accepts it against itself.
		recursivelyAddRelevantCrossAnnotationsFromPredecessors(crossAnnotationKeys, methodInfo, methodInfo,
				projectStorageSystem);

		// The indexes are queried with this clone carrying the gathered keys, not with the method
		// info passed in.
		return methodInfo.cloneWithCrossAnnotationKeys(crossAnnotationKeys);
	}

	/** Returns whether the given AssociatedMethodInfo is marked as executed (including cross annotation keys).*/
	private static boolean isExecuted(List<ExecutedMethodIndex> executionIndexes,
			AssociatedMethodInfo methodInfo) throws StorageException {
		// One index reporting the method as executed is enough; an empty list yields false.
		for (ExecutedMethodIndex index : executionIndexes) {
			if (index.isMethodExecuted(methodInfo)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Recursively walks over all predecessor methods of the assessed method (i.e. ancestors in the call graph).
	 * It may add the keys for the Cross-Annotation index based on whether the given predicate matches the current ancestor. If it matches,
	 * it uses the make method entry key function and the cross annotation keys from the current ancestor and then continues with the ancestor's predecessors.
	 *
	 * @param crossAnnotationKeys         The currently accumulated keys for the final Method Info.
	 * @param ancestor                    The currently inspected predecessor in the call tree. May be null.
	 * @param assessedMethod              The method for which the cross annotation keys are currently computed. This is just passed to the predicate for checking if the ancestor should be considered.
	 * @param projectStorage              The current project storage of that branch.
	 */
	private void recursivelyAddRelevantCrossAnnotationsFromPredecessors(Set<String> crossAnnotationKeys,
			AssociatedMethodInfo assessedMethod, AssociatedMethodInfo ancestor, SchemaAwareStorageSystem projectStorage)
			throws StorageException {
		if (ancestor == null) {
			return;
		}

		// A rejected ancestor prunes its whole branch: none of its predecessors are visited, even
		// ones that would pass the predicate.
		if (!shouldBeConsideredForCrossAnnotationPredicate.test(assessedMethod, ancestor)) {
			return;
		}

		// Add the current ancestor + its cross annotations, i.e. the keys of the index
		crossAnnotationKeys.add(ExecutedMethodIndex.makeMethodEntryKey(ancestor.getUniformPath(), ancestor));
		// The ancestor's own cross annotation keys are added too, so keys it already carries reach
		// the assessed method.
		crossAnnotationKeys.addAll(ancestor.getCrossAnnotationKeys());

		// Recursion to predecessors
		List<AssociatedMethodInfo> predecessors = ancestor.calculatePredecessors(projectStorage);
		for (AssociatedMethodInfo predecessor : predecessors) {
			recursivelyAddRelevantCrossAnnotationsFromPredecessors(crossAnnotationKeys, assessedMethod, predecessor,
					projectStorage);
		}
	}


	/**
	 * Creates a CrossAnnotator object that only adds the cross annotation keys from its predecessors if their update
	 * timestamp (i.e. the timestamp of the commit in which the code of the method has last changed) is not before a given timestamp.
	 */
	public static CrossAnnotator createForIssueRequest(List<ExecutedMethodIndex> executionIndexes,
			SchemaAwareStorageSystem projectStorageSystem, long lastCommitToIssueTimestamp) {
		// The bound is inclusive: with a threshold of 1000, a predecessor last updated at 1000 is
		// used and one at 999 is skipped along with everything above it.
		return new CrossAnnotator(executionIndexes, projectStorageSystem, (assessedMethod, predecessor) -> {
			return predecessor.getLastInfoUpdateCommit().getTimestamp() >= lastCommitToIssueTimestamp;
		});
	}

	/**
	 * Creates a CrossAnnotator object that only adds the cross annotation keys from its predecessors if their update
	 * timestamp (i.e. the timestamp of the commit in which the code of the method has last changed) is not before the
	 * timestamp of the currently assessed method.
	 */
	public static CrossAnnotator createForNonIssueRequest(List<ExecutedMethodIndex> executionIndexes,
			SchemaAwareStorageSystem projectStorageSystem) {
		return new CrossAnnotator(executionIndexes, projectStorageSystem, (assessedMethod, predecessor) -> {
			// A predecessor last changed before the assessed method is excluded; the assessed
			// method itself always passes, since its timestamp equals its own.
			return predecessor.getLastInfoUpdateCommit().getTimestamp() >= assessedMethod.getLastInfoUpdateCommit().getTimestamp();
		});
	}
}
