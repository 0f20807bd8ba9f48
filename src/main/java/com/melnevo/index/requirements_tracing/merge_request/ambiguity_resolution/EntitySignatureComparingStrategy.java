package com.melnevo.index.requirements_tracing.merge_request.ambiguity_resolution;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.issue_reference.SpecItemCodeReference;
import org.solmerio.engine.index.issue_reference.SpecItemCodeReference.ReferencedShallowEntity;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;

import com.melnevo.index.requirements_tracing.merge_request.MergeRequestImpactedSpecItemsCalculatorUtils;
import com.melnevo.index.requirements_tracing.merge_request.SpecItemReferenceDiff;
import com.melnevo.index.requirements_tracing.merge_request.SpecItemReferenceDiff.ESpecItemCodeReferenceChangeType;
import com.melnevo.index.requirements_tracing.model.MelnevoIssueTypeInfo;

/**
 * Matches the references to one spec item at the source branch head with those at the merge base by the signature
 * (the start tokens) of the referencing entity. A matched pair whose entity text differs between the versions is
 * reported as a reference in changed code.
 */
public class EntitySignatureComparingStrategy {

	/** The contents of the affected paths at the merge base. */
	private final Map<String, TokenElementInfo> tokenElementsAtMergeBase;

	/** The contents of the affected paths at the source branch head. */
	private final Map<String, TokenElementInfo> tokenElementsAtSourceHead;

	/** The head of the source branch. */
	private final CommitDescriptor sourceHead;

	/** The merge base. */
	private final CommitDescriptor mergeBase;

	/** The type information of the referenced spec items by their ids. */
	private final Map<String, MelnevoIssueTypeInfo> specItemTypeInfoById;

	/** Constructor. */
	public EntitySignatureComparingStrategy(Map<String, TokenElementInfo> tokenElementsAtMergeBase,
			Map<String, TokenElementInfo> tokenElementsAtSourceHead, CommitDescriptor sourceHead,
			CommitDescriptor mergeBase, Map<String, MelnevoIssueTypeInfo> specItemTypeInfoById) {
		this.tokenElementsAtMergeBase = tokenElementsAtMergeBase;
		this.tokenElementsAtSourceHead = tokenElementsAtSourceHead;
		this.sourceHead = sourceHead;
		this.mergeBase = mergeBase;
		this.specItemTypeInfoById = specItemTypeInfoById;
	}

	/**
	 * Returns the references at both versions that have a counterpart with an equal entity signature at the other
	 * version, each reference matched at most once. Matched pairs in changed code are added to the given list.
	 */
	public Set<SpecItemCodeReference> getSpecItemReferenceIntersection(String uniformPath, String specItemId,
			Set<SpecItemCodeReference> referencesAtSourceHead, Set<SpecItemCodeReference> referencesAtMergeBase,
			List<SpecItemReferenceDiff> referencesInChangedCode) {
		Set<SpecItemCodeReference> intersection = new HashSet<>();
		for (SpecItemCodeReference headReference : referencesAtSourceHead) {
			for (SpecItemCodeReference baseReference : referencesAtMergeBase) {
				if (intersection.contains(baseReference)
						|| !MergeRequestImpactedSpecItemsCalculatorUtils.isSignatureEqual(headReference, baseReference)) {
					continue;
				}
				intersection.add(headReference);
				intersection.add(baseReference);
				if (!Objects.equals(
						getEntityText(tokenElementsAtSourceHead.get(uniformPath), headReference.getReferencedShallowEntity()),
						getEntityText(tokenElementsAtMergeBase.get(uniformPath), baseReference.getReferencedShallowEntity()))) {
					referencesInChangedCode.add(new SpecItemReferenceDiff(uniformPath, specItemId,
							headReference.getCommentLineNumber(), baseReference.getCommentLineNumber(), sourceHead,
							mergeBase, headReference.getReferencedShallowEntity(),
							baseReference.getReferencedShallowEntity(), headReference.getTestUniformPath(),
							ESpecItemCodeReferenceChangeType.MODIFIED, specItemTypeInfoById.get(specItemId)));
				}
				break;
			}
		}
		return intersection;
	}

	/** Returns the text of the (1-based, inclusive) lines of the entity, or null if the content is unknown. */
	private static String getEntityText(TokenElementInfo element, ReferencedShallowEntity entity) {
		if (element == null || entity == null) {
			return null;
		}
		String[] lines = element.getText().split("\n", -1);
		return String.join("\n", Arrays.copyOfRange(lines, Math.min(entity.getStartLine() - 1, lines.length),
				Math.min(entity.getEndLine(), lines.length)));
	}
}
