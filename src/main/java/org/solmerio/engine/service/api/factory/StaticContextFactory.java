package org.solmerio.engine.service.api.factory;

import org.glassfish.hk2.api.Factory;
import org.solmerio.engine.service.handler.IStaticServiceContext;

/**
 * Factory for the {@link IStaticServiceContext} shared by all requests. The
 * context is created by the service server when it starts and registered here.
 */
public class StaticContextFactory implements Factory<IStaticServiceContext> {

	/** The context registered by the service server. */
	private static volatile IStaticServiceContext staticServiceContext;

	/** Registers the context provided to all requests. */
	public static void setStaticServiceContext(IStaticServiceContext context) {
		staticServiceContext = context;
	}

	/** {@inheritDoc} */
	@Override
	public IStaticServiceContext provide() {
		if (staticServiceContext == null) {
			throw new IllegalStateException("No static service context registered; the service server is not started.");
		}
		return staticServiceContext;
	}

	/** {@inheritDoc} */
	@Override
	public void dispose(IStaticServiceContext instance) {
		// the context lives as long as the server
	}
}
