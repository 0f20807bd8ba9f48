/*
 * Builds the Jersey server configuration for the service API. Both public constructors wrap an
 * IStaticServiceContext binding in an HK2 binder and pass it to the private constructor. That
 * constructor registers every indexed class annotated with @Provider or @Path, adds entity
 * filtering, gzip encoding and multipart support, and then registers the binders and sets the
 * server properties. The static context is a singleton, while the logger, service info and
 * profiler are bound per request through proxies. Extra Jersey tracing is enabled only when a JVM
 * system property is true.
 */
package org.solmerio.engine.service.api;

import com.melnevo.commons.annotation.ClassIndexUtils;

import javax.inject.Singleton;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

import org.solmerio.engine.index.run.worker.IRecordingLogger;
import org.solmerio.engine.service.api.factory.ServiceInfoFactory;
import org.solmerio.engine.service.api.factory.ServiceLoggerFactory;
import org.solmerio.engine.service.api.factory.ServiceProfilingFactory;
import org.solmerio.engine.service.api.factory.StaticContextFactory;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.handler.IServiceProfiler;
import org.solmerio.engine.service.handler.IStaticServiceContext;
import org.glassfish.hk2.api.Factory;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.message.GZipEncoder;
import org.glassfish.jersey.message.filtering.EntityFilteringFeature;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.EncodingFilter;

/**
 * JAX-RS Application to configure the SolmeRio Service API.
 */
@ApplicationPath("/")
public class ApiApplication extends ResourceConfig {

	/** The property to enable additional tracing for Jersey JAX Framework. */
	private static final String ENABLE_ADDITIONAL_TRACING_JVM_FLAG_NAME = "org.solmerio.engine.service.enableAdditionalJaxTracing";

	/** Creates default configuration using the default factory. */
	public ApiApplication() {
		// Binds the factory class, so HK2 creates the factory itself; singleton scope means one
		// context instance is shared by all requests.
		this(new AbstractBinder() {
			@Override
			protected void configure() {
				bindFactory(StaticContextFactory.class).to(IStaticServiceContext.class).in(Singleton.class);
			}
		});
	}

	/** Creates configuration using the given factory */
	public ApiApplication(Factory<IStaticServiceContext> staticServiceContextFactory) {
		// Binds the given factory instance instead, so callers can supply their own static
		// context, for example in tests.
		this(new AbstractBinder() {
			@Override
			protected void configure() {
				bindFactory(staticServiceContextFactory).to(IStaticServiceContext.class).in(Singleton.class);
			}
		});
	}

	/**
	 * Takes the binder from either public constructor; it is registered together with the
	 * request-scoped binders.
	 */
	private ApiApplication(AbstractBinder staticContextFactoryBinder) {
		// registers all indexed classes annotated with @Provider or @Path
		for (Class<?> providerClass : ClassIndexUtils.getAnnotated(Provider.class)) {
			register(providerClass);
		}
		for (Class<?> serviceClass : ClassIndexUtils.getAnnotated(Path.class)) {
			register(serviceClass);
		}

		// features
		register(EntityFilteringFeature.class);
		// Registers the encoding filter together with the gzip encoder, so a response is
		// compressed only when the client accepts gzip.
		EncodingFilter.enableFor(this, GZipEncoder.class);
		register(MultiPartFeature.class);

		// context factories
		registerContextFactories(staticContextFactoryBinder);

		// properties
		property("jersey.config.server.wadl.disableWadl", "true");
		property("jersey.config.server.headers.location.relative.resolution.disabled", "true");
		// Boolean.getBoolean reads a system property, not an environment variable; it is false
		// when the property is unset or is anything other than "true" (case-insensitive).
		if (Boolean.getBoolean(ENABLE_ADDITIONAL_TRACING_JVM_FLAG_NAME)) {
			property("jersey.config.server.tracing.type", "ALL");
			property("jersey.config.server.tracing.threshold", "TRACE");
		}
	}

	private void registerContextFactories(AbstractBinder staticContextFactoryBinder) {
		register(staticContextFactoryBinder);
		register(new AbstractBinder() {
			@Override
			protected void configure() {
				// The proxy settings let singleton resources inject this per-request logger: each
				// call goes through a proxy to the current request's instance.
				// proxyForSameScope(true) makes request-scoped targets receive a proxy as well.
				bindFactory(ServiceLoggerFactory.class).to(IRecordingLogger.class).proxy(true).proxyForSameScope(true)
						.in(RequestScoped.class);
			}
		});
		register(new AbstractBinder() {
			@Override
			protected void configure() {
				bindFactory(ServiceInfoFactory.class).to(ISolmeRioServiceInfo.class).proxy(true).proxyForSameScope(true)
						.in(RequestScoped.class);
			}
		});
		register(new AbstractBinder() {
			@Override
			protected void configure() {
				bindFactory(ServiceProfilingFactory.class).to(IServiceProfiler.class).proxy(true)
						.proxyForSameScope(true).in(RequestScoped.class);
			}
		});
	}
}
