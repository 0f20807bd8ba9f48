package com.melnevo.index.requirements_tracing.merge_request.ambiguity_resolution;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.issue_reference.SpecItemCodeReference;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.index.requirements_tracing.merge_request.SpecItemReferenceDiff;
import com.melnevo.index.requirements_tracing.merge_request.SpecItemReferenceDiff.ESpecItemCodeReferenceChangeType;
import com.melnevo.index.requirements_tracing.model.MelnevoIssueTypeInfo;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

/**
 * Matches the references to one spec item at the source branch head with those at the merge base by following the
 * history of the referencing method (from the {@link MethodInfoIndex}) back through the commits of the source branch:
 * a method renamed by the merge request still matches its version at the merge base. Every pair matched this way is
 * in changed code.
 */
public class MethodHistoryTraversalStrategy {

	/** The head of the source branch. */
	private final CommitDescriptor sourceHead;

	/** The merge base. */
	private final CommitDescriptor mergeBase;

	/** The commits of the source branch that the target does not contain. */
	private final Set<CommitDescriptor> ancestorsOfSource;

	/** The storage system of the project. */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/** The type information of the referenced spec items by their ids. */
	private final Map<String, MelnevoIssueTypeInfo> specItemTypeInfoById;

	/** Constructor. */
	public MethodHistoryTraversalStrategy(CommitDescriptor sourceHead, CommitDescriptor mergeBase,
			List<ParentedCommitDescriptor> ancestorsOfSource, SchemaAwareStorageSystem projectStorageSystem,
			Map<String, MelnevoIssueTypeInfo> specItemTypeInfoById) {
		this.sourceHead = sourceHead;
		this.mergeBase = mergeBase;
		this.ancestorsOfSource = new HashSet<>(ancestorsOfSource);
		this.projectStorageSystem = projectStorageSystem;
		this.specItemTypeInfoById = specItemTypeInfoById;
	}

	/**
	 * Returns the references at both versions whose methods are one method traced through the commits of the source.
	 * Each matched pair is added to the given list of references in changed code.
	 */
	public Set<SpecItemCodeReference> getSpecItemReferenceIntersection(String uniformPath, String specItemId,
			Set<SpecItemCodeReference> referencesAtSourceHead, Set<SpecItemCodeReference> referencesAtMergeBase,
			List<SpecItemReferenceDiff> referencesInChangedCode) throws StorageException {
		Set<SpecItemCodeReference> intersection = new HashSet<>();
		List<AssociatedMethodInfo> methodsAtHead = projectStorageSystem
				.openProjectIndex(MethodInfoIndex.class,
						HistoryAccessOption.readTimestamp(sourceHead.getBranchName(), sourceHead.getTimestamp()))
				.getAssociatedMethodInfosForExactPaths(List.of(uniformPath));
		for (SpecItemCodeReference headReference : referencesAtSourceHead) {
			if (headReference.getReferencedShallowEntity() == null) {
				continue;
			}
			Optional<AssociatedMethodInfo> method = methodsAtHead.stream().filter(info -> headReference
					.getReferencedShallowEntity().getName().equals(info.getMethodName())).findFirst();
			if (method.isEmpty()) {
				continue;
			}
			AssociatedMethodInfo methodAtMergeBase = traceToMergeBase(method.get());
			if (methodAtMergeBase == null || !methodAtMergeBase.getUniformPath().equals(uniformPath)) {
				continue;
			}
			referencesAtMergeBase.stream().filter(ref -> !intersection.contains(ref)
					&& ref.getReferencedShallowEntity() != null
					&& ref.getReferencedShallowEntity().getName().equals(methodAtMergeBase.getMethodName()))
					.findFirst().ifPresent(baseReference -> {
						intersection.add(headReference);
						intersection.add(baseReference);
						referencesInChangedCode.add(new SpecItemReferenceDiff(uniformPath, specItemId,
								headReference.getCommentLineNumber(), baseReference.getCommentLineNumber(),
								sourceHead, mergeBase, headReference.getReferencedShallowEntity(),
								baseReference.getReferencedShallowEntity(), headReference.getTestUniformPath(),
								ESpecItemCodeReferenceChangeType.MODIFIED, specItemTypeInfoById.get(specItemId)));
					});
		}
		return intersection;
	}

	/**
	 * Follows the first predecessor of the method while its version was last updated in a commit of the source.
	 * Returns the version the merge base holds, or null if the method has no version before the source commits.
	 */
	private AssociatedMethodInfo traceToMergeBase(AssociatedMethodInfo method) throws StorageException {
		AssociatedMethodInfo current = method;
		while (ancestorsOfSource.contains(current.getLastInfoUpdateCommit())) {
			List<AssociatedMethodInfo> predecessors = current.calculatePredecessors(projectStorageSystem);
			if (predecessors.isEmpty()) {
				return null;
			}
			current = predecessors.get(0);
		}
		return current;
	}
}
