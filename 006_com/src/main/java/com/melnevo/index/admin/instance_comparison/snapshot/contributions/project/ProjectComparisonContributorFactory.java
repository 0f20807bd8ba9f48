package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base interface for a factory creating project comparison contributors.
 */
public interface ProjectComparisonContributorFactory {

	/**
	 * Creates a new instance of a specific type of a project contributor
	 *
	 * @param projectId
	 * 		(UUID) of the project.
	 * @param projectAlias
	 * 		The project's alias.
	 * @param timestamp
	 * 		The timestamp up to which the project is going to be extracted.
	 */
	ProjectComparisonContributorBase create(StorageLayer storageLayer, String projectId, String projectAlias,
			long timestamp) throws StorageException;

}
