/*
 * Request filter that builds the per-request service info and attaches it to the request context.
 * It takes the project or alias from the request and the user stored by the authentication filter.
 * It also checks whether the matched resource class enables read caching. These values, with the
 * injected profiler and logger, go to the static context's constructServiceInfo. Priority 1002
 * places it after request filters with smaller priority values, such as the priority-1 logging
 * filter. Failures while building the info become HTTP errors: a missing service or project gives
 * 404, and any other storage failure gives 500.
 */
package org.solmerio.engine.service.api.provider;

import javax.annotation.Priority;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;

import org.solmerio.engine.index.run.worker.IRecordingLogger;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.AuthenticationFilter;
import org.solmerio.engine.service.api.factory.ServiceInfoFactory;
import org.solmerio.engine.service.base.ReadCacheEnabled;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.handler.IServiceProfiler;
import org.solmerio.engine.service.handler.IStaticServiceContext;
import org.solmerio.engine.service.handler.ServiceHandlerUtils;
import org.solmerio.engine.service.shared.data.User;

/**
 * Determines service specific information, e.g. the project into whose scope the request falls, and attaches a
 * {@link ISolmeRioServiceInfo} around these data to the request.
 */
@Priority(1002)
public class ServiceInfoProvider implements ContainerRequestFilter {

	/** Static service context */
	@Context
	private IStaticServiceContext staticServiceContext;

	/** The info about the resource (e.g. which resource class was originally hit). */
	@Context
	private ResourceInfo resourceInfo;

	/** The logger for the request. */
	@Context
	private IRecordingLogger logger;

	/** The service profiler */
	@Context
	private IServiceProfiler serviceProfiler;

	@Override
	public void filter(ContainerRequestContext requestContext) {
		// Declared before the try so the project-not-found message can name it. It is still null
		// if determineProject itself throws.
		String projectOrAlias = null;
		try {
			projectOrAlias = ServiceHandlerUtils.determineProject(requestContext);
			User user = AuthenticationFilter.getUser(requestContext);
			// Only the resource class is inspected, so the annotation on a single method has no
			// effect here.
			boolean readCaching = resourceInfo.getResourceClass().isAnnotationPresent(ReadCacheEnabled.class);
			ISolmeRioServiceInfo serviceInfo = staticServiceContext.constructServiceInfo(projectOrAlias, user,
					serviceProfiler, logger, readCaching);
			// Later request handling reads the service info back from the request context through
			// ServiceInfoFactory.
			ServiceInfoFactory.attachTo(requestContext, serviceInfo);
		} catch (ServiceNotFoundException e) {
			throw new NotFoundException("Could not create service due to storage problems: " + e.getMessage(), e);
		} catch (SchemaNotFoundException e) {
			// Reports 404 rather than 500, because an unknown project is a client-side lookup
			// miss.
			throw new NotFoundException("Project " + projectOrAlias + " doesn't exist!", e);
		} catch (StorageException e) {
			throw new InternalServerErrorException(e);
		}
	}

}
