package org.solmerio.engine.persistence.index;

/** Marker interface of indexes stored in the global storage system. */
public interface IGlobalIndex extends IStorageIndex {
	// marker interface
}
