package com.melnevo.index.issues;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the issues of a project (read from its issue trackers) by issue ID. */
@Index(name = IssueIndex.INDEX_NAME)
public class IssueIndex extends IssueIndexBase<MelnevoIssue> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "issues";

	/** Constructor. */
	public IssueIndex(IStore store) {
		super(store);
	}
}
