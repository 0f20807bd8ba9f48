package org.solmerio.engine.service.core;

import org.solmerio.engine.index.IndexLayer;

/** The information available to a service, with access to the storage as {@link IndexLayer}. */
public interface IMelnevoServiceInfo extends ISolmeRioServiceInfo {

	/** Returns the storage layer of the service as index layer. */
	default IndexLayer getIndexLayer() {
		return IndexLayer.of(getStorageLayer());
	}
}
