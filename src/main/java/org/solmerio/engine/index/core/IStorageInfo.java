package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/**
 * Gives access to the storage of the current context: the global storage system and, if the
 * context belongs to a project, the project's storage system.
 */
public interface IStorageInfo {

	/** Returns the global storage system. */
	SchemaAwareStorageSystem getGlobalStorageSystem();

	/** Returns the storage system of the project of the context. */
	SchemaAwareStorageSystem getProjectStorageSystem();

	/** Returns the id of the project of the context. */
	String getProjectId();

	/** Returns the name of the project of the context, which is its id. */
	default String getProjectName() {
		return getProjectId();
	}
}
