package com.melnevo.index.tracking;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * The numbers of the finding churn of a commit, see {@link FindingChurnList}.
 */
public class FindingChurnCount implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The commit of the churn. */
	private final CommitDescriptor commit;

	/** The number of findings added in the commit. */
	private final int addedCount;

	/** The number of findings removed in the commit. */
	private final int removedCount;

	/** The number of findings in code changed by the commit. */
	private final int findingsInChangedCodeCount;

	/** Constructor. */
	public FindingChurnCount(FindingChurnList churnList) {
		this.commit = churnList.getCommit();
		this.addedCount = churnList.getAddedFindings().size();
		this.removedCount = churnList.getRemovedFindings().size();
		this.findingsInChangedCodeCount = churnList.getFindingsInChangedCode().size();
	}

	/** Returns the commit of the churn. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns whether the commit added or removed findings or changed code with findings. */
	public boolean hasFindingsChurn() {
		return addedCount > 0 || removedCount > 0 || findingsInChangedCodeCount > 0;
	}
}
