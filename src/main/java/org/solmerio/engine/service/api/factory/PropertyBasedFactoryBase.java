package org.solmerio.engine.service.api.factory;

import javax.inject.Inject;
import javax.inject.Provider;

import org.glassfish.hk2.api.Factory;
import org.glassfish.jersey.server.ContainerRequest;

/**
 * Base class of factories that provide a per-request object which a filter has
 * stored as property of the request.
 * 
 * @param <T>
 *            the type of the provided object.
 */
public abstract class PropertyBasedFactoryBase<T> implements Factory<T> {

	/** The key of the request property holding the object. */
	private final String key;

	/** Provides the current request. */
	@Inject
	private Provider<ContainerRequest> requestProvider;

	/** Constructor. */
	protected PropertyBasedFactoryBase(String key) {
		this.key = key;
	}

	/**
	 * Returns the object stored in the current request or <code>null</code> if
	 * none has been attached.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T provide() {
		return (T) requestProvider.get().getProperty(key);
	}

	/** {@inheritDoc} */
	@Override
	public void dispose(T instance) {
		// the object lives as long as the request
	}
}
