package com.melnevo.index.requirements_tracing.merge_request;

import java.io.Serializable;

import org.solmerio.engine.index.issue_reference.SpecItemCodeReference.ReferencedShallowEntity;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

import com.melnevo.index.requirements_tracing.model.MelnevoIssueTypeInfo;

/**
 * A reference from code to a spec item that a merge request adds or removes, with its location at the source branch
 * head and at the merge base (null on the side where the reference does not exist).
 */
@ExportToJavaScript
public class SpecItemReferenceDiff implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** How a merge request changes a reference from code to a spec item. */
	public enum ESpecItemCodeReferenceChangeType {

		/** The reference exists only at the source branch head. */
		ADDED,

		/** The reference exists only at the merge base. */
		REMOVED,

		/** The reference exists at both versions, in code that the merge request changes. */
		MODIFIED
	}

	/** The path of the code holding the reference. */
	private final String uniformPath;

	/** The id of the referenced spec item. */
	private final String specItemId;

	/** The line of the referencing comment at the source branch head, null if there is none. */
	private final Integer lineAtSourceHead;

	/** The line of the referencing comment at the merge base, null if there is none. */
	private final Integer lineAtMergeBase;

	/** The head of the source branch. */
	private final CommitDescriptor sourceHead;

	/** The merge base. */
	private final CommitDescriptor mergeBase;

	/** The referencing entity (e.g. a method) at the source branch head, null if there is none. */
	private final ReferencedShallowEntity entityAtSourceHead;

	/** The referencing entity (e.g. a method) at the merge base, null if there is none. */
	private final ReferencedShallowEntity entityAtMergeBase;

	/** The path of the test holding the reference, null if the reference is not in a test. */
	private final String testUniformPath;

	/** How the merge request changes the reference. */
	private final ESpecItemCodeReferenceChangeType changeType;

	/** The type of the referenced spec item, null if the spec item is unknown. */
	private final MelnevoIssueTypeInfo specItemTypeInfo;

	/** Constructor. */
	public SpecItemReferenceDiff(String uniformPath, String specItemId, Integer lineAtSourceHead,
			Integer lineAtMergeBase, CommitDescriptor sourceHead, CommitDescriptor mergeBase,
			ReferencedShallowEntity entityAtSourceHead, ReferencedShallowEntity entityAtMergeBase,
			String testUniformPath, ESpecItemCodeReferenceChangeType changeType,
			MelnevoIssueTypeInfo specItemTypeInfo) {
		this.uniformPath = uniformPath;
		this.specItemId = specItemId;
		this.lineAtSourceHead = lineAtSourceHead;
		this.lineAtMergeBase = lineAtMergeBase;
		this.sourceHead = sourceHead;
		this.mergeBase = mergeBase;
		this.entityAtSourceHead = entityAtSourceHead;
		this.entityAtMergeBase = entityAtMergeBase;
		this.testUniformPath = testUniformPath;
		this.changeType = changeType;
		this.specItemTypeInfo = specItemTypeInfo;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return changeType + " reference to " + specItemId + " in " + uniformPath + " (source head line "
				+ lineAtSourceHead + ", merge base line " + lineAtMergeBase + ")";
	}
}
