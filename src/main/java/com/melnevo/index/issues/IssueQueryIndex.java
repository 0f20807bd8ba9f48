package com.melnevo.index.issues;

import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores the issue queries of a project by name. The results of the queries are
 * shown as metrics below the path {@value #ISSUE_QUERY_PATH_PREFIX}.
 */
@Index(name = IssueQueryIndex.INDEX_NAME)
public class IssueQueryIndex extends SerializationBasedValueIndex<StoredQueryDescriptor> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "issue-queries";

	/** The path prefix below which the issue queries appear. */
	public static final String ISSUE_QUERY_PATH_PREFIX = "-issues-";

	/** {@link #ISSUE_QUERY_PATH_PREFIX} followed by the path separator. */
	public static final String ISSUE_QUERY_PATH_PREFIX_WITH_SEPARATOR = ISSUE_QUERY_PATH_PREFIX + "/";

	/** Constructor. */
	public IssueQueryIndex(IStore store) {
		super(store);
	}
}
