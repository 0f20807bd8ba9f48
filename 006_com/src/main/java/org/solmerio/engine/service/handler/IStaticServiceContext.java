/*
 * Declares the server-wide objects a request handler can fetch, such as configuration, storage,
 * indexes and messaging, together with a factory that combines them with request data into a
 * service info.
 */
package org.solmerio.engine.service.handler;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.shared.data.User;

/**
 * All getters take no arguments; only constructServiceInfo takes request-specific values (id,
 * user, profiler, logger, protocol flag) and may fail with a StorageException.
 */
public interface IStaticServiceContext {

	/**
	 * Constructs a new service information.
	 */
	public abstract ISolmeRioServiceInfo constructServiceInfo(String id,
			User user, IServiceProfiler profiler, ISolmeRioLogger logger,
			boolean noProtocol) throws StorageException;

	public abstract AuthenticationRequestHandler getAuthenticationRequestHandler();

	public abstract String getUrlPrefix();

	public abstract ServerConfiguration getServerConfiguration();

	/**
	 * Storage layer of the server; SolmeRioServiceInfo's constructor opens its global and project
	 * storage systems through such a layer.
	 */
	public abstract StorageLayer getStorageLayer();

	public abstract SchemaAwareStorageSystem getGlobalStorageSystem();

	public abstract MetaIndex getMetaIndex();

	public abstract SpecificationLoader getSpecificationLoader();

	public abstract PermissionIndex getPermissionIndex();

	public abstract ProjectIndex getProjectIndex();

	public abstract IMessageBroker getMessageBroker();

	/** Return {@link ServiceLoadRecorder} */
	public ServiceLoadRecorder getLoadRecorder();

}
