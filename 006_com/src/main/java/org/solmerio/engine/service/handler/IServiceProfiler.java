package org.solmerio.engine.service.handler;

import javax.ws.rs.container.ContainerResponseContext;

import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;

/** Interface used to hook performance analysis into data storage layer. */
public interface IServiceProfiler extends IStorageSystemProviderDecorator {

	/** Returns whether profiling is enabled. */
	boolean isEnabled();

	/** Creates an "observed" variant of the given provider if profiling is enabled. */
	IStorageSystemProvider decorate(IStorageSystemProvider provider);

	/**
	 * Finishes profiling. Nothing must happen if profiling is disabled.
	 */
	void finishProfilingAndAppendResults(ContainerResponseContext responseContext);
}
