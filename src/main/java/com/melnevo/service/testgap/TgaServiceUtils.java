package com.melnevo.service.testgap;

import java.util.Collection;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.collections.PairList;

/** Helper functions for the test gap services. */
public class TgaServiceUtils {

	/**
	 * Checks that the current user may read all given projects (e.g. the projects whose coverage is used in a cross
	 * annotation).
	 * 
	 * @throws ServiceException
	 *             if the user may not read one of the projects.
	 */
	public static void checkProjectPermissions(ISolmeRioServiceInfo serviceInfo, Collection<String> projects)
			throws ServiceException, StorageException {
		for (String project : projects) {
			serviceInfo.getPermissions().checkReadInProject(project);
		}
	}

	/** Opens the given index in each of the given projects, returning pairs of project and index. */
	public static <T extends IProjectIndex> PairList<String, T> getCrossAnnotationIndexes(Collection<String> projects,
			Class<T> indexClass, ISolmeRioServiceInfo serviceInfo) throws StorageException {
		PairList<String, T> result = new PairList<>();
		for (String project : projects) {
			result.add(project, serviceInfo.getProjectStorageSystem(project).openProjectIndex(indexClass, null));
		}
		return result;
	}
}
