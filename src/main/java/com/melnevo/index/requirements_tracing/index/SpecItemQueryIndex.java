package com.melnevo.index.requirements_tracing.index;

import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores the specification item queries of a project by name. The results of
 * the queries are shown as metrics below the path
 * {@value #SPEC_ITEM_QUERY_PATH_PREFIX}.
 */
@Index(name = SpecItemQueryIndex.INDEX_NAME)
public class SpecItemQueryIndex extends SerializationBasedValueIndex<StoredQueryDescriptor> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "spec-item-queries";

	/** The path prefix below which the specification item queries appear. */
	public static final String SPEC_ITEM_QUERY_PATH_PREFIX = "-spec-items-";

	/** {@link #SPEC_ITEM_QUERY_PATH_PREFIX} followed by the path separator. */
	public static final String SPEC_ITEM_QUERY_PATH_PREFIX_WITH_SEPARATOR = SPEC_ITEM_QUERY_PATH_PREFIX + "/";

	/** Constructor. */
	public SpecItemQueryIndex(IStore store) {
		super(store);
	}
}
