package org.solmerio.engine.service.api.factory;

import javax.ws.rs.container.ContainerResponseContext;

import org.glassfish.hk2.api.Factory;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.service.handler.IServiceProfiler;

/**
 * Factory for the {@link IServiceProfiler} of a request. Profiling is not
 * enabled, so the provided profiler leaves the storage untouched.
 */
public class ServiceProfilingFactory implements Factory<IServiceProfiler> {

	/** {@inheritDoc} */
	@Override
	public IServiceProfiler provide() {
		return new DisabledServiceProfiler();
	}

	/** {@inheritDoc} */
	@Override
	public void dispose(IServiceProfiler instance) {
		// nothing to release
	}

	/** A profiler that does not profile. */
	private static class DisabledServiceProfiler implements IServiceProfiler {

		/** {@inheritDoc} */
		@Override
		public boolean isEnabled() {
			return false;
		}

		/** {@inheritDoc} */
		@Override
		public IStorageSystemProvider decorate(IStorageSystemProvider provider) {
			return provider;
		}

		/** {@inheritDoc} */
		@Override
		public void finishProfilingAndAppendResults(ContainerResponseContext responseContext) {
			// nothing was profiled
		}
	}
}
