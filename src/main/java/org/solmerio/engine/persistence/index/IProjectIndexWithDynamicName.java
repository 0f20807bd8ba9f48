package org.solmerio.engine.persistence.index;

/**
 * Marker interface of project indexes that exist several times in a project, each in a store with
 * a name chosen at runtime (e.g. per repository).
 */
public interface IProjectIndexWithDynamicName extends IProjectIndex {
	// marker interface
}
