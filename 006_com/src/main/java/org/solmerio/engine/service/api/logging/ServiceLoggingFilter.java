/*
 * Writes one log record per JAX-RS request once its response is ready. It collects the path, HTTP
 * method, user name or client address, request parameters, and the error and warning counts from
 * the request's recording logger, together with the resolved project id. When the response is
 * successful and a critical event message is found, a critical event log is written before the
 * regular service log. That message comes from a MelnevoServiceCriticalEvent annotation or from
 * setCriticalEventMessage, which must be called during request handling, before this filter runs.
 */
package org.solmerio.engine.service.api.logging;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.run.worker.IRecordingLogger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.AuthenticationFilter;
import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;
import org.solmerio.engine.service.api.logging.MelnevoServiceCriticalEvent;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.IStaticServiceContext;
import org.solmerio.engine.service.handler.ServiceHandlerUtils;
import org.solmerio.engine.service.logs.LogServiceUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Service that logs every JAX-RS call.
 */
@Provider
public class ServiceLoggingFilter implements ContainerResponseFilter {

	/**
	 * Used only to report failures while resolving the project of a request.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Request property key shared by setCriticalEventMessage and getCriticalEventMessage.
	 */
	private static final String CRITICAL_EVENT_MESSAGE_KEY = MelnevoServiceCriticalEvent.class.getName();

	/**
	 * May be absent; getUsernameOrIpAddress then falls back to a plain anonymous marker.
	 */
	@Context
	private HttpServletRequest servletRequest;

	/** Is injected */
	@Context
	private IStaticServiceContext staticServiceContext;

	/**
	 * {@link ResourceInfo} is always set by the JAX-RS framework.
	 */
	@Context
	private ResourceInfo resourceInfo;

	/**
	 * Per-request logger; its error and warning counts decide whether a detailed log is stored.
	 */
	@Context
	private IRecordingLogger logger;

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext response) {
		String target = requestContext.getUriInfo().getPath();

		// Paths starting with this prefix produce no log entry at all.
		if (target.startsWith("apple-touch-icon")) {
			// do not write a log entry for this resource request
			return;
		}

		String username = getUsernameOrIpAddress(requestContext);
		// Computed before writing because the critical event log wraps the short service log built
		// in writeServiceLog.
		String criticalEventMessage = getCriticalEventMessage(requestContext, response);

		writeServiceLog(target, requestContext, username, logger, criticalEventMessage, staticServiceContext);
	}

	/** Determines the project from the request and returns its id */
	private static String determineProjectName(ContainerRequestContext requestContext,
			IStaticServiceContext staticServiceContext) {
		// Any lookup failure is logged and turned into null, so the service log is still written,
		// just without a project.
		try {
			String projectName = ServiceHandlerUtils.determineProject(requestContext);
			if (projectName == null) {
				return null;
			}

			ProjectInfo project = staticServiceContext.getProjectIndex().resolveProject(projectName);
			// Projects that are being deleted or reanalyzed are treated like unknown ones and get
			// no project id.
			if (project == null || project.isDeletingOrReanalyzing()) {
				return null;
			}

			// The resolved project's id is returned, which can differ from the name taken from the
			// request.
			return project.getId();
		} catch (ServiceNotFoundException | StorageException e) {
			LOGGER.error("Error determining project name from target " + requestContext.getUriInfo().getRequestUri()
					+ ": " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Write log entry.
	 */
	private static void writeServiceLog(String target, ContainerRequestContext requestContext, String username,
			IRecordingLogger logger, String criticalEventMessage, IStaticServiceContext staticServiceContext) {
		// The counts cover only the messages recorded up to this point in the response phase.
		int errorCount = logger.getMessageCount(ELogLevel.ERROR);
		int warningCount = logger.getMessageCount(ELogLevel.WARN);

		// A single timestamp is shared by the short, detailed and critical event logs of this
		// request.
		long now = DateUtils.getNow().getTime();
		// The server setting for including users decides whether the real name or a substitute is
		// stored.
		String loggedUsername = LogServiceUtils.determineLoggedUserName(
				staticServiceContext.getServerConfiguration().isServiceLogIncludeUsers(), username,
				staticServiceContext.getMetaIndex());

		String projectName = determineProjectName(requestContext, staticServiceContext);

		ShortServiceLog shortServiceLog = new ShortServiceLog(now, target, requestContext.getMethod(), loggedUsername,
				HttpRequestUtils.createParameterString(requestContext), errorCount, warningCount, projectName);

		DetailedServiceLog detailedServiceLog = null;
		// A detailed log exists only if something was recorded; for example, 0 errors and 1
		// warning still store all messages.
		if (errorCount > 0 || warningCount > 0) {
			detailedServiceLog = new DetailedServiceLog(now, logger.getMessages());
		}

		// The critical event log reuses the short log, and the detailed log when there is one,
		// then the regular log is written as well.
		if (criticalEventMessage != null) {
			ShortCriticalEventLog shortCriticalEventLog = new ShortCriticalEventLog(shortServiceLog,
					criticalEventMessage, projectName);
			ServiceHandlerUtils.writeCriticalEventLog(shortCriticalEventLog, detailedServiceLog,
					staticServiceContext.getStorageLayer(), projectName);
		}

		// The configured service log level is handed on, so this call receives the write decision
		// along with the data.
		ServiceHandlerUtils.writeServiceLog(shortServiceLog, detailedServiceLog,
				staticServiceContext.getServerConfiguration().getServiceLogLevel(),
				staticServiceContext.getStorageLayer(), projectName);
	}

	/**
	 * Obtains the message for a critical event from either the
	 * {@link MelnevoServiceCriticalEvent} annotation on the given resource method, or the request context.
	 */
	private String getCriticalEventMessage(ContainerRequestContext requestContext, ContainerResponseContext response) {
		// Requests that matched no resource method never produce a critical event.
		if (resourceInfo.getResourceMethod() == null) {
			return null;
		}
		// Only 2xx responses count; a 403 or 500, for example, returns null even when the method
		// is annotated.
		if (Response.Status.Family.familyOf(response.getStatus()) != Response.Status.Family.SUCCESSFUL) {
			return null;
		}
		MelnevoServiceCriticalEvent criticalEvent = ServiceAnnotationUtils
				.getMethodOrClassAnnotation(MelnevoServiceCriticalEvent.class, resourceInfo.getResourceMethod());
		// An annotation on the method or class takes precedence over any message set on the
		// request.
		if (criticalEvent != null) {
			return criticalEvent.value();
		}
		// The property holds a String when it was set through setCriticalEventMessage, or null
		// when it was never set.
		return (String) requestContext.getProperty(CRITICAL_EVENT_MESSAGE_KEY);
	}

	/**
	 * Determine username or IP-address for this request dependent on an user login.
	 */
	private String getUsernameOrIpAddress(ContainerRequestContext requestContext) {
		// An authenticated user is logged by user name; otherwise the remote address is used when
		// the servlet request is available.
		User user = AuthenticationFilter.getUser(requestContext);
		if (user != null) {
			return user.getUsername();
		}
		if (servletRequest != null) {
			return "<anonymous:" + servletRequest.getRemoteAddr() + ">";
		}
		return "<anonymous>";
	}

	/**
	 * Sets the critical event message to be used later when the logging information
	 * is collected by this filter.
	 */
	public static void setCriticalEventMessage(ContainerRequestContext requestContext, String criticalEventMessage) {
		// A later call on the same request overwrites the earlier message, and an annotation on
		// the resource still takes precedence.
		requestContext.setProperty(CRITICAL_EVENT_MESSAGE_KEY, criticalEventMessage);
	}
}
