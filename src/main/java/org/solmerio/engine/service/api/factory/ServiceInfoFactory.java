package org.solmerio.engine.service.api.factory;

import javax.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/** Factory for the {@link ISolmeRioServiceInfo} of a request. */
public class ServiceInfoFactory extends PropertyBasedFactoryBase<ISolmeRioServiceInfo> {

	/** Request property key of the service info. */
	public static final String KEY = ISolmeRioServiceInfo.class.getName();

	/** Constructor. */
	public ServiceInfoFactory() {
		super(KEY);
	}

	/** Attaches the given service info to the given request context. */
	public static void attachTo(ContainerRequestContext requestContext, ISolmeRioServiceInfo serviceInfo) {
		requestContext.setProperty(KEY, serviceInfo);
	}
}
