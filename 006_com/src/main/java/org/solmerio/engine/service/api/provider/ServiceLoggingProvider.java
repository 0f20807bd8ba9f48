/*
 * Pre-matching filter at priority 1, so it runs before resource matching and ahead of
 * higher-numbered filters. For each request it counts the call in the shared load recorder and
 * attaches a fresh RecordingLogger to the request context.
 */
package org.solmerio.engine.service.api.provider;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

import org.solmerio.engine.index.run.worker.RecordingLogger;
import org.solmerio.engine.service.api.factory.ServiceLoggerFactory;
import org.solmerio.engine.service.handler.IStaticServiceContext;

/** Counts the service call and installs a new service logger into the context. */
@Provider
@PreMatching
@Priority(1)
public class ServiceLoggingProvider implements ContainerRequestFilter {

	/** Static service context */
	@Context
	private IStaticServiceContext staticServiceContext;

	@Override
	public void filter(ContainerRequestContext requestContext) {
		// Counted before any other processing, so requests that fail later still count as service
		// calls.
		this.staticServiceContext.getLoadRecorder().incServiceCalls();
		// A new logger for each request keeps one request's recorded messages apart from
		// another's.
		RecordingLogger logger = new RecordingLogger();
		ServiceLoggerFactory.attachTo(requestContext, logger);
	}

}
