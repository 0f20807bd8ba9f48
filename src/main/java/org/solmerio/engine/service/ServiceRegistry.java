package org.solmerio.engine.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;

import com.melnevo.commons.annotation.ClassIndexUtils;

/**
 * Registry of the services (classes annotated with {@link ASolmeRioService}),
 * by scope and id. Services are found via the compile-time class index.
 */
public class ServiceRegistry {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The singleton instance. */
	private static final ServiceRegistry INSTANCE = new ServiceRegistry();

	/** The service classes by scope and id. */
	private final Map<ESolmeRioServiceScope, Map<String, Class<? extends ISolmeRioService>>> servicesByScope = new EnumMap<>(
			ESolmeRioServiceScope.class);

	/** Whether the services were found and registered. */
	private boolean servicesFound = false;

	/** Constructor. */
	private ServiceRegistry() {
		for (ESolmeRioServiceScope scope : ESolmeRioServiceScope.values()) {
			servicesByScope.put(scope, new HashMap<>());
		}
	}

	/** Returns the singleton instance. */
	public static ServiceRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Finds all non-abstract classes annotated with {@link ASolmeRioService} and
	 * registers them, once (the bundle contexts and the service server each ask).
	 */
	public synchronized void findAndRegisterServices() {
		if (servicesFound) {
			return;
		}
		servicesFound = true;
		List<Class<?>> serviceClasses = new ArrayList<>();
		ClassIndexUtils.getAnnotated(ASolmeRioService.class).forEach(serviceClasses::add);
		// The class index has no fixed order: sorted by name, the same class (the last) keeps an id that two claim.
		serviceClasses.sort(Comparator.comparing(Class::getName));
		for (Class<?> serviceClass : serviceClasses) {
			if (java.lang.reflect.Modifier.isAbstract(serviceClass.getModifiers())) {
				continue;
			}
			if (!ISolmeRioService.class.isAssignableFrom(serviceClass)) {
				LOGGER.error("Class " + serviceClass.getName() + " is annotated as service but is no "
						+ ISolmeRioService.class.getSimpleName());
				continue;
			}
			registerService(serviceClass.asSubclass(ISolmeRioService.class));
		}
	}

	/**
	 * Registers the given service class under the id and scopes of its
	 * {@link ASolmeRioService} annotation.
	 */
	public synchronized void registerService(Class<? extends ISolmeRioService> serviceClass) {
		ASolmeRioService annotation = serviceClass.getAnnotation(ASolmeRioService.class);
		if (annotation == null) {
			throw new IllegalArgumentException(serviceClass.getName() + " has no " + ASolmeRioService.class.getName());
		}
		for (ESolmeRioServiceScope scope : getScopes(annotation)) {
			Class<? extends ISolmeRioService> previous = servicesByScope.get(scope).put(annotation.id(), serviceClass);
			if (previous != null && previous != serviceClass) {
				LOGGER.warn("Service id '" + annotation.id() + "' in scope " + scope + " of " + previous.getName()
						+ " is replaced by " + serviceClass.getName());
			}
		}
	}

	/** Returns the scopes of the annotation (both elements combined). */
	private static List<ESolmeRioServiceScope> getScopes(ASolmeRioService annotation) {
		List<ESolmeRioServiceScope> scopes = new ArrayList<>(List.of(annotation.scopes()));
		scopes.addAll(List.of(annotation.scope()));
		return scopes;
	}

	/**
	 * Returns the service class registered in the given scope under the given
	 * id, or <code>null</code> if there is none.
	 */
	public synchronized Class<? extends ISolmeRioService> getService(ESolmeRioServiceScope scope, String id) {
		return servicesByScope.get(scope).get(id);
	}
}
