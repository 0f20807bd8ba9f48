package org.solmerio.engine.index.util;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility method for working with projects.
 */
public class ProjectUtils {

	/**
	 * Resolve a project alias. If the given project has an alias, this alias is returned, otherwise
	 * the project name is returned.
	 */
	public static String resolveProjectAlias(String projectName,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// Aliases are looked up in the global project index, not in project storage.
		ProjectIndex projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class, null);
		return resolveProjectAlias(projectName, projectIndex);
	}

	/**
	 * Resolve a project alias. If the given project has an alias, this alias is returned, otherwise
	 * the project name is returned.
	 */
	public static String resolveProjectAlias(String projectName, ProjectIndex projectIndex)
			throws StorageException {
		String projectAlias = projectIndex.getProjectWithoutAliasResolution(projectName).getAlias();
		// An empty alias counts as no alias, so the given project name is returned unchanged.
		if (StringUtils.isEmpty(projectAlias)) {
			return projectName;
		}

		return projectAlias;
	}
}
