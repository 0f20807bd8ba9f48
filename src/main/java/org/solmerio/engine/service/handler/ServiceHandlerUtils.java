package org.solmerio.engine.service.handler;

import javax.ws.rs.container.ContainerRequestContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.ProjectCriticalEventLogIndex;
import org.solmerio.engine.index.core.ProjectServiceLogIndex;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.service.index.ServiceLogIndex;

/**
 * Utility methods for handling service requests: determining the project and
 * the called (legacy) service from the request path.
 */
public class ServiceHandlerUtils {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The path prefix of project services: "p/&lt;project&gt;/&lt;service&gt;/&lt;target&gt;". */
	public static final String PROJECT_PATH_PREFIX = "p/";

	/**
	 * Determines the project (id or alias) of the request, either from the path
	 * parameter {@value ApiBase#PROJECT_PATH_PARAMETER} or from a path of the
	 * form "p/&lt;project&gt;/...". Returns <code>null</code> for global
	 * requests.
	 * 
	 * @throws ServiceNotFoundException
	 *             if the path starts with the project prefix but names no
	 *             project.
	 */
	public static String determineProject(ContainerRequestContext requestContext) throws ServiceNotFoundException {
		String projectParameter = requestContext.getUriInfo().getPathParameters()
				.getFirst(ApiBase.PROJECT_PATH_PARAMETER);
		if (projectParameter != null) {
			return projectParameter;
		}
		return determineProjectFromPath(requestContext.getUriInfo().getPath());
	}

	/**
	 * Returns the project of a path of the form "p/&lt;project&gt;/..." or
	 * <code>null</code> if the path has no project prefix.
	 */
	private static String determineProjectFromPath(String path) throws ServiceNotFoundException {
		String cleanPath = stripLeadingSlashes(path);
		if (!cleanPath.startsWith(PROJECT_PATH_PREFIX)) {
			return null;
		}
		String rest = cleanPath.substring(PROJECT_PATH_PREFIX.length());
		int slashIndex = rest.indexOf('/');
		String project = rest;
		if (slashIndex >= 0) {
			project = rest.substring(0, slashIndex);
		}
		if (project.isEmpty()) {
			throw new ServiceNotFoundException("No project given in path " + path);
		}
		return project;
	}

	/** Removes leading slashes. */
	private static String stripLeadingSlashes(String path) {
		String result = path;
		while (result.startsWith("/")) {
			result = result.substring(1);
		}
		return result;
	}

	/**
	 * Resolves the (legacy) service called by the given request path, which is
	 * "&lt;service&gt;/&lt;target&gt;" for global services and
	 * "p/&lt;project&gt;/&lt;service&gt;/&lt;target&gt;" for project services.
	 * The longest registered service id that prefixes the path wins.
	 * 
	 * @throws ServiceNotFoundException
	 *             if no service is registered for the path.
	 */
	public static ServiceCall resolveServiceCall(String path) throws ServiceNotFoundException {
		String cleanPath = stripLeadingSlashes(path);
		String project = determineProjectFromPath(cleanPath);
		ESolmeRioServiceScope scope = ESolmeRioServiceScope.GLOBAL;
		String servicePath = cleanPath;
		if (project != null) {
			scope = ESolmeRioServiceScope.PROJECT;
			servicePath = cleanPath.substring(PROJECT_PATH_PREFIX.length() + project.length());
			servicePath = stripLeadingSlashes(servicePath);
		}

		ServiceRegistry registry = ServiceRegistry.getInstance();
		for (int end = servicePath.length(); end > 0; end--) {
			if (end < servicePath.length() && servicePath.charAt(end) != '/' && servicePath.charAt(end - 1) != '/') {
				continue;
			}
			String id = servicePath.substring(0, end);
			Class<? extends ISolmeRioService> serviceClass = registry.getService(scope, id);
			if (serviceClass != null) {
				String target = stripLeadingSlashes(servicePath.substring(end));
				return new ServiceCall(serviceClass, project, target);
			}
		}
		throw new ServiceNotFoundException("No " + scope.name().toLowerCase() + " service found for path " + path);
	}

	/** A call of a (legacy) service: the service class, the project and the target. */
	public static class ServiceCall {

		/** The called service class. */
		private final Class<? extends ISolmeRioService> serviceClass;

		/** The project (id or alias), <code>null</code> for global services. */
		private final String project;

		/** The target, i.e. the path after the service id. */
		private final String target;

		/** Constructor. */
		public ServiceCall(Class<? extends ISolmeRioService> serviceClass, String project, String target) {
			this.serviceClass = serviceClass;
			this.project = project;
			this.target = target;
		}

		/** Returns the called service class. */
		public Class<? extends ISolmeRioService> getServiceClass() {
			return serviceClass;
		}

		/** Returns the project (id or alias), <code>null</code> for global services. */
		public String getProject() {
			return project;
		}

		/** Returns the target, i.e. the path after the service id. */
		public String getTarget() {
			return target;
		}
	}

	/**
	 * Writes the log entry of a service call to the service log of the project
	 * (or the global one if there is no project), if the call reached the given
	 * minimal level: calls with errors have level error, calls with warnings
	 * level warn, all others level info. Storage problems are only logged.
	 */
	public static void writeServiceLog(ShortServiceLog shortLog, DetailedServiceLog detailedLog,
			ELogLevel minLogLevel, StorageLayer storageLayer, String projectName) {
		if (determineLevel(shortLog).ordinal() < minLogLevel.ordinal()) {
			return;
		}
		try {
			if (projectName == null) {
				storageLayer.openGlobalIndex(ServiceLogIndex.class).insertServiceLog(shortLog, detailedLog);
			} else {
				storageLayer.openProjectStorageSystem(projectName).openProjectIndex(ProjectServiceLogIndex.class, null)
						.insertServiceLog(shortLog, detailedLog);
			}
		} catch (StorageException e) {
			LOGGER.error("Could not write the service log: " + e.getMessage(), e);
		}
	}

	/**
	 * Writes the log entry of a critical event to the critical event log of the
	 * project (or the global one if there is no project). Storage problems are
	 * only logged.
	 */
	public static void writeCriticalEventLog(ShortCriticalEventLog shortLog, DetailedServiceLog detailedLog,
			StorageLayer storageLayer, String projectName) {
		try {
			if (projectName == null) {
				storageLayer.openGlobalIndex(CriticalEventLogIndex.class).insertCriticalEventLog(shortLog, detailedLog);
			} else {
				storageLayer.openProjectStorageSystem(projectName)
						.openProjectIndex(ProjectCriticalEventLogIndex.class, null)
						.insertCriticalEventLog(shortLog, detailedLog);
			}
		} catch (StorageException e) {
			LOGGER.error("Could not write the critical event log: " + e.getMessage(), e);
		}
	}

	/** Returns the level of a service call: error, warn or info. */
	private static ELogLevel determineLevel(ShortServiceLog shortLog) {
		if (shortLog.getErrorCount() > 0) {
			return ELogLevel.ERROR;
		}
		if (shortLog.getWarningCount() > 0) {
			return ELogLevel.WARN;
		}
		return ELogLevel.INFO;
	}
}
