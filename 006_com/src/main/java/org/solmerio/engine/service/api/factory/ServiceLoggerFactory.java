package org.solmerio.engine.service.api.factory;

import javax.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.index.run.worker.IRecordingLogger;

/** Factory for the {@link IRecordingLogger} of a request. */
public class ServiceLoggerFactory extends PropertyBasedFactoryBase<IRecordingLogger> {

	/**
	 * Request property key for the per-request logger. attachTo and the factory both depend on it.
	 */
	public static final String KEY = IRecordingLogger.class.getName();

	public ServiceLoggerFactory() {
		super(KEY);
	}

	/** Attach the given {@link IRecordingLogger} to the given request context. */
	public static void attachTo(ContainerRequestContext requestContext, IRecordingLogger logger) {
		// The factory reads the logger back from this property of the same request.
		requestContext.setProperty(KEY, logger);
	}
}
