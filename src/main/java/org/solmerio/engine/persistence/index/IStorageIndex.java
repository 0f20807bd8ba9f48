package org.solmerio.engine.persistence.index;

/** Marker interface of all indexes, i.e. classes giving typed access to a store. */
public interface IStorageIndex {
	// marker interface
}
