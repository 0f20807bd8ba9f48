package com.melnevo.index.requirements_tracing.merge_request;

import java.util.List;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.index.issue_reference.IssueReferenceIndex;
import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;

/**
 * Opens the indexes of a project that the {@link MergeRequestImpactedSpecItemsCalculator} reads, at the head of the
 * source branch of a merge request and at its merge base.
 */
public class MergeRequestImpactedSpecItemsCalculatorIndexes {

	/** The storage system of the project. */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/** The global storage system. */
	private final SchemaAwareStorageSystem globalStorageSystem;

	/** The head of the source branch. */
	private final CommitDescriptor sourceBranchHead;

	/** The merge base of the source branch head and the target branch, with the commits of the source. */
	private final MergeBaseInfo mergeBaseInfo;

	/** Constructor. */
	public MergeRequestImpactedSpecItemsCalculatorIndexes(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, CommitDescriptor sourceBranchHead,
			MergeBaseInfo mergeBaseInfo) {
		this.projectStorageSystem = projectStorageSystem;
		this.globalStorageSystem = globalStorageSystem;
		this.sourceBranchHead = sourceBranchHead;
		this.mergeBaseInfo = mergeBaseInfo;
	}

	/** Returns the option that reads the given commit. */
	private static HistoryAccessOption at(CommitDescriptor commit) {
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}

	/** Returns the option that reads the head of the source branch. */
	public HistoryAccessOption getHistoryAccessOptionAtSourceHead() {
		return at(sourceBranchHead);
	}

	/** Returns the issue reference index at the merge base. */
	public IssueReferenceIndex getIssueReferenceIndexAtMergeBase() throws StorageException {
		return projectStorageSystem.openProjectIndex(IssueReferenceIndex.class, at(getMergeBase()));
	}

	/** Returns the issue reference index at the source branch head. */
	public IssueReferenceIndex getIssueReferenceIndexAtSourceHead() throws StorageException {
		return projectStorageSystem.openProjectIndex(IssueReferenceIndex.class, at(sourceBranchHead));
	}

	/** Returns the content index at the merge base. */
	public TokenElementIndex getTokenElementIndexAtMergeBase() throws StorageException {
		return projectStorageSystem.openProjectIndex(TokenElementIndex.class, at(getMergeBase()));
	}

	/** Returns the content index at the source branch head. */
	public TokenElementIndex getTokenElementIndexAtSourceHead() throws StorageException {
		return projectStorageSystem.openProjectIndex(TokenElementIndex.class, at(sourceBranchHead));
	}

	/** Returns the spec item code reference index at the merge base. */
	public SpecItemCodeReferenceIndex getSpecItemCodeReferenceIndexAtMergeBase() throws StorageException {
		return projectStorageSystem.openProjectIndex(SpecItemCodeReferenceIndex.class, at(getMergeBase()));
	}

	/** Returns the spec item code reference index at the source branch head. */
	public SpecItemCodeReferenceIndex getSpecItemCodeReferenceIndexAtSourceHead() throws StorageException {
		return projectStorageSystem.openProjectIndex(SpecItemCodeReferenceIndex.class, at(sourceBranchHead));
	}

	/** Returns the index of the latest spec items (not branched). */
	public SpecItemIndex getSpecItemIndex() throws StorageException {
		return projectStorageSystem.openProjectIndex(SpecItemIndex.class, null);
	}

	/** Returns the storage system of the project. */
	public SchemaAwareStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}

	/** Returns the global storage system. */
	public SchemaAwareStorageSystem getGlobalStorageSystem() {
		return globalStorageSystem;
	}

	/** Returns the merge base with the commits of the source. */
	public MergeBaseInfo getMergeBaseInfo() {
		return mergeBaseInfo;
	}

	/** Returns the head of the source branch. */
	public CommitDescriptor getSourceBranchHead() {
		return sourceBranchHead;
	}

	/** Returns the merge base. */
	public CommitDescriptor getMergeBase() {
		return mergeBaseInfo.mergeBase;
	}

	/** Returns the commits of the source branch that the target does not contain, newest first. */
	public List<ParentedCommitDescriptor> getAncestorsOfSource() {
		return mergeBaseInfo.getAncestorsOfSource();
	}
}
