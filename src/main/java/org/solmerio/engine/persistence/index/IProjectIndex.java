package org.solmerio.engine.persistence.index;

/** Marker interface of indexes stored in the storage system of a project. */
public interface IProjectIndex extends IStorageIndex {
	// marker interface
}
