package org.solmerio.engine.service.admin;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.CriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectCriticalEventLogIndex;
import org.solmerio.engine.index.core.ProjectCriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectJavaScriptErrorLogIndex;
import org.solmerio.engine.index.core.ProjectServiceLogIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.service.index.JavaScriptErrorIndex;
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Utility methods of the log services that read the log indexes directly from
 * the (root) storage system provider. The global indexes of a log are listed
 * under the maintenance project {@value #MAINTENANCE_PROJECT}.
 */
public class LogServiceUtils {

	/** The name under which the global (maintenance) indexes are listed. */
	public static final String MAINTENANCE_PROJECT = "##maintenance##";

	/** See {@link org.solmerio.engine.service.logs.LogServiceUtils#getMinLogLevel(HttpQuery)}. */
	public static ELogLevel getMinLogLevel(HttpQuery query) throws ServiceException {
		return org.solmerio.engine.service.logs.LogServiceUtils.getMinLogLevel(query);
	}

	/** See {@link org.solmerio.engine.service.logs.LogServiceUtils#getProject(HttpQuery)}. */
	public static String getProject(HttpQuery query) {
		return org.solmerio.engine.service.logs.LogServiceUtils.getProject(query);
	}

	/** Returns the global service log index. */
	public static ServiceLogIndex getGlobalServiceLogIndex(IStorageSystemProvider provider) throws StorageException {
		return openGlobalIndex(provider, ServiceLogIndex.class);
	}

	/** Returns the service log index of the project. */
	public static ProjectServiceLogIndex getProjectServiceLogIndex(IStorageSystemProvider provider, String project)
			throws StorageException {
		return openProjectIndex(provider, project, ProjectServiceLogIndex.class);
	}

	/** Returns the global and all project service log indexes by project. */
	public static PairList<String, LogIndexBase<ShortServiceLog, DetailedServiceLog>> getAllServiceLogIndexes(
			IStorageSystemProvider provider) throws StorageException {
		PairList<String, LogIndexBase<ShortServiceLog, DetailedServiceLog>> result = new PairList<>();
		result.add(MAINTENANCE_PROJECT, getGlobalServiceLogIndex(provider));
		for (ProjectInfo project : getProjects(provider)) {
			result.add(project.getId(), getProjectServiceLogIndex(provider, project.getId()));
		}
		return result;
	}

	/** Returns the global critical event log index. */
	public static CriticalEventLogIndex getGlobalCriticalEventLogIndex(IStorageSystemProvider provider)
			throws StorageException {
		return openGlobalIndex(provider, CriticalEventLogIndex.class);
	}

	/** Returns the critical event log index of the project. */
	public static ProjectCriticalEventLogIndex getProjectCriticalEventLogIndex(IStorageSystemProvider provider,
			String project) throws StorageException {
		return openProjectIndex(provider, project, ProjectCriticalEventLogIndex.class);
	}

	/** Returns the global and all project critical event log indexes by project. */
	public static PairList<String, LogIndexBase<ShortCriticalEventLog, DetailedServiceLog>> getAllCriticalEventLogIndexes(
			IStorageSystemProvider provider) throws StorageException {
		PairList<String, LogIndexBase<ShortCriticalEventLog, DetailedServiceLog>> result = new PairList<>();
		result.add(MAINTENANCE_PROJECT, getGlobalCriticalEventLogIndex(provider));
		for (ProjectInfo project : getProjects(provider)) {
			result.add(project.getId(), getProjectCriticalEventLogIndex(provider, project.getId()));
		}
		return result;
	}

	/** Returns the global JavaScript error log index. */
	public static JavaScriptErrorIndex getGlobalJavaScriptErrorLogIndex(IStorageSystemProvider provider)
			throws StorageException {
		return openGlobalIndex(provider, JavaScriptErrorIndex.class);
	}

	/** Returns the JavaScript error log index of the project. */
	public static ProjectJavaScriptErrorLogIndex getProjectJavaScriptErrorLogIndex(IStorageSystemProvider provider,
			String project) throws StorageException {
		return openProjectIndex(provider, project, ProjectJavaScriptErrorLogIndex.class);
	}

	/** Returns the global and all project JavaScript error log indexes by project. */
	public static PairList<String, LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>> getAllJavaScriptErrorLogIndexes(
			IStorageSystemProvider provider) throws StorageException {
		PairList<String, LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>> result = new PairList<>();
		result.add(MAINTENANCE_PROJECT, getGlobalJavaScriptErrorLogIndex(provider));
		for (ProjectInfo project : getProjects(provider)) {
			result.add(project.getId(), getProjectJavaScriptErrorLogIndex(provider, project.getId()));
		}
		return result;
	}

	/** Returns the global worker log. */
	public static DetailedWorkerLogIndex getGlobalWorkerLogIndex(IStorageSystemProvider provider)
			throws StorageException {
		SchemaAwareStorageSystem storageSystem = new SchemaAwareStorageSystem(
				provider.openStorageSystem(StorageLayer.GLOBAL_PARTITION));
		return new DetailedWorkerLogIndex(storageSystem.openStoreChecked(WorkerLogIndex.INDEX_NAME, WorkerLogIndex.class,
				storageSystem, true, null));
	}

	/** Returns the worker log of the project with the given storage system. */
	public static DetailedWorkerLogIndex getProjectWorkerLogIndex(String project,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		return new DetailedWorkerLogIndex(projectStorageSystem.openStoreChecked(ProjectWorkerLogIndex.INDEX_NAME,
				ProjectWorkerLogIndex.class, projectStorageSystem, true, null));
	}

	/** Returns the global critical event worker log index. */
	public static CriticalEventWorkerLogIndex getGlobalCriticalEventWorkerLogIndex(IStorageSystemProvider provider)
			throws StorageException {
		return openGlobalIndex(provider, CriticalEventWorkerLogIndex.class);
	}

	/** Returns the critical event worker log index of the project. */
	public static ProjectCriticalEventWorkerLogIndex getProjectCriticalEventWorkerLogIndex(
			IStorageSystemProvider provider, String project) throws StorageException {
		return openProjectIndex(provider, project, ProjectCriticalEventWorkerLogIndex.class);
	}

	/**
	 * Returns the global and all project worker log indexes by project: those
	 * of the critical events only if requested, otherwise those of all worker
	 * logs.
	 */
	public static PairList<String, LogIndexBase<? extends ShortWorkerLog, DetailedWorkerLog>> getAllWorkerLogIndexes(
			IStorageSystemProvider provider, boolean criticalEventsOnly) throws StorageException {
		PairList<String, LogIndexBase<? extends ShortWorkerLog, DetailedWorkerLog>> result = new PairList<>();
		if (criticalEventsOnly) {
			result.add(MAINTENANCE_PROJECT, getGlobalCriticalEventWorkerLogIndex(provider));
		} else {
			result.add(MAINTENANCE_PROJECT, openGlobalIndex(provider, WorkerLogIndex.class));
		}
		for (ProjectInfo project : getProjects(provider)) {
			if (criticalEventsOnly) {
				result.add(project.getId(), getProjectCriticalEventWorkerLogIndex(provider, project.getId()));
			} else {
				result.add(project.getId(), openProjectIndex(provider, project.getId(), ProjectWorkerLogIndex.class));
			}
		}
		return result;
	}

	/** Returns the projects that are neither being deleted nor reanalyzed. */
	private static List<ProjectInfo> getProjects(IStorageSystemProvider provider) throws StorageException {
		return openGlobalIndex(provider, ProjectIndex.class).getAllEntries().extractSecondList().stream()
				.filter(project -> !project.isDeletingOrReanalyzing()).collect(Collectors.toList());
	}

	/** Opens a global index from the storage system of the global partition. */
	private static <T extends IGlobalIndex> T openGlobalIndex(IStorageSystemProvider provider, Class<T> indexClass)
			throws StorageException {
		return new SchemaAwareStorageSystem(provider.openStorageSystem(StorageLayer.GLOBAL_PARTITION))
				.openGlobalIndex(indexClass, null);
	}

	/** Opens a project index from the storage system of the project. */
	private static <T extends IProjectIndex> T openProjectIndex(IStorageSystemProvider provider, String project,
			Class<T> indexClass) throws StorageException {
		return new SchemaAwareStorageSystem(provider.openStorageSystem(project)).openProjectIndex(indexClass, null);
	}
}
