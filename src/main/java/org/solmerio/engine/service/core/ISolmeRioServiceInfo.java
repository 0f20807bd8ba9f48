package org.solmerio.engine.service.core;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;

/**
 * Information available to a service while it processes one request: the
 * project and user of the request, their permissions and the storage to use.
 */
public interface ISolmeRioServiceInfo extends IStorageInfo {

	/** Returns the global storage system. */
	SchemaAwareStorageSystem getGlobalStorageSystem();

	/** Returns the permissions of the user of the request. */
	ServicePermissions getPermissions();

	/** Returns the logger for the request. */
	ISolmeRioLogger getLogger();

	/**
	 * Returns the id of the project in whose scope the request takes place or
	 * <code>null</code> for global requests.
	 */
	String getProjectId();

	/**
	 * Returns the name of the project in whose scope the request takes place
	 * (which is its id) or <code>null</code> for global requests.
	 */
	default String getProjectName() {
		return getProjectId();
	}

	/** Returns the user of the request. */
	User getUser();

	/**
	 * Returns the storage system of the current project or <code>null</code>
	 * for global requests.
	 */
	CommitResolvingStorageSystem getProjectStorageSystem();

	/** Opens the storage system of the given project. */
	CommitResolvingStorageSystem getProjectStorageSystem(String projectId) throws StorageException;

	/** Returns the specification loader. */
	SpecificationLoader getSpecificationLoader();

	/** Returns the storage layer. */
	StorageLayer getStorageLayer();

	/**
	 * Returns the provider of the (undecorated) storage systems of all
	 * partitions.
	 */
	default IStorageSystemProvider getRootStorageSystemProvider() {
		return getStorageLayer().getRawStorageSystemProvider();
	}

	/** Returns the server configuration. */
	ServerConfiguration getServerConfiguration();

	/** Returns the lock provider. */
	ILockProvider getLockProvider();

	/** Returns the message broker. */
	IMessageBroker getMessageBroker();

	/** Returns whether user names are included in the service log. */
	boolean isServiceLogIncludeUsers();

	/** Returns the handler for authentication requests. */
	AuthenticationRequestHandler getAuthenticationRequestHandler();
}
