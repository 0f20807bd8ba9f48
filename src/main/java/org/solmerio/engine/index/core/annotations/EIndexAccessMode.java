package org.solmerio.engine.index.core.annotations;

/**
 * How an analysis step accesses an index that is injected into one of its fields.
 */
public enum EIndexAccessMode {

	/** The index of the current revision, read only. */
	READ_ONLY,

	/** The index of the current revision, readable and writable. */
	READ_WRITE,

	/** The index as it was in the previous revision, read only. */
	PREVIOUS_REVISION_READ_ONLY,

	/** The indexes of all parent revisions (one for each parent), read only. */
	ALL_PARENT_REVISIONS_READ_ONLY
}
