package org.solmerio.engine.persistence.index.collections;

/**
 * Operations recorded for durable collections, which are replayed to rebuild a collection. The
 * ordinal is stored, so the order of the constants must not change.
 */
public enum EDurableCollectionOperation {

	/** An element was added. */
	ADD,

	/** An element was removed. */
	REMOVE,

	/** All elements were removed. */
	CLEAR,

	/** The complete contents of the collection. */
	SNAPSHOT
}
