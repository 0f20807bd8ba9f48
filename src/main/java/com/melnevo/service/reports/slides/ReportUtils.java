package com.melnevo.service.reports.slides;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;

/** Helper functions for quality reports. */
public class ReportUtils {

	/**
	 * Returns the project with the given id or alias, as configured in a report, or <code>null</code> if there is
	 * no such project.
	 */
	public static ProjectInfo resolveProject(String projectOrAlias, StorageLayer storageLayer)
			throws StorageException {
		return storageLayer.openGlobalIndex(ProjectIndex.class, null).resolveProject(projectOrAlias);
	}

	/** Returns the id of the project with the given id or alias, as configured in a report. */
	public static String resolveProjectAlias(String projectOrAlias, StorageLayer storageLayer)
			throws StorageException {
		return storageLayer.openGlobalIndex(ProjectIndex.class, null).resolveAlias(projectOrAlias);
	}
}
