/*
 * Runs once per JAX-RS resource method when the application is set up. It first rejects any method
 * whose lookup finds one of the listed legacy service annotations, throwing IllegalStateException
 * so deployment fails. It then registers ServiceInfoProvider for that method, except for methods
 * of ServiceMainHandler.
 */
package org.solmerio.engine.service.api.feature;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.ext.Provider;

import org.solmerio.engine.service.api.provider.ServiceInfoProvider;
import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.AIncludeSolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.MelnevoServiceCriticalEvent;
import org.solmerio.engine.service.handler.ServiceMainHandler;

/**
 * A filter that performs sanity checks for services annotated with
 * {@link javax.ws.rs.Path}
 */
@Provider
public class LegacyServiceFeature implements DynamicFeature {

	/**
	 * Legacy service annotations that must not appear on JAX-RS resources; the check below walks
	 * them in this order and stops at the first one found.
	 */
	private static final List<Class<? extends Annotation>> DISALLOWED_ANNOTATIONS = Arrays.asList(
			ASolmeRioAnonymousService.class,
			ASolmeRioServiceType.class,
			ASolmeRioService.class,
			ASolmeRioServiceMethodDoc.class,
			ASolmeRioServiceParameterDoc.class,
			ASolmeRioServiceDoc.class,
			MelnevoServiceCriticalEvent.class,
			AIncludeSolmeRioServiceParameterDocs.class
	);

	@Override
	public void configure(ResourceInfo ri, FeatureContext featureContext) {
		// The check runs before the ServiceMainHandler skip, so that handler's methods are
		// validated as well.
		performAnnotationSanityCheck(ri);

		// skip the service handler
		if (ri.getResourceClass() == ServiceMainHandler.class) {
			// ServiceMainHandler methods keep their annotation check but get no
			// ServiceInfoProvider.
			return;
		}

		// This registration is scoped to the single resource method being configured, not to the
		// whole application.
		featureContext.register(ServiceInfoProvider.class);
	}

	/** Throw exception if any of the legacy annotations are present */
	private static void performAnnotationSanityCheck(ResourceInfo ri) {
		for (Class<? extends Annotation> disallowedAnnotation : DISALLOWED_ANNOTATIONS) {
			// The lookup starts from the resource method; a null result means this annotation is
			// absent.
			Annotation annotation = ServiceAnnotationUtils.getMethodOrClassAnnotation(disallowedAnnotation, ri.getResourceMethod());
			if (annotation != null) {
				// The message names the offending annotation and the resource class, but not the
				// method.
				throw new IllegalStateException(disallowedAnnotation.getName()
						+ " may not be used for JAX RS services. Found at " + ri.getResourceClass().getName());
			}
		}
	}

}
