/*
 * Holds the per-request context a service handler works with: permissions, user, project, logger,
 * configuration and access to storage. The constructor does the only real work: it opens the
 * global storage system, opens the project storage system when a regular project is named, and
 * takes the message broker from the storage layer; a StorageException from either open aborts
 * construction. The getters then return these fixed values, except
 * getProjectStorageSystem(String), which opens storage for another project on demand with the same
 * read-caching setting.
 */
package org.solmerio.engine.service.handler;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;

/**
 * Basic service information class with some additional location-dependent
 * attributes that say where the current request takes place.
 */
public class SolmeRioServiceInfo implements ISolmeRioServiceInfo {

	/**
	 * Read-caching flag reused for every project storage opened, in the constructor and in
	 * getProjectStorageSystem(String).
	 */
	private final boolean readCaching;
	private final ServicePermissions permissions;
	/**
	 * Opened once by the constructor and shared by all callers of the getter.
	 */
	private final SchemaAwareStorageSystem globalStorageSystem;
	private final String projectName;
	private final User user;
	/**
	 * Null when the project name is null or a maintenance name, so getProjectStorageSystem() can
	 * return null.
	 */
	private final CommitResolvingStorageSystem projectStorageSystem;
	private final ISolmeRioLogger logger;
	private final SpecificationLoader specificationLoader;
	private final StorageLayer storageLayer;
	private final ServerConfiguration serverConfiguration;
	/**
	 * Taken from the storage layer rather than passed in.
	 */
	private final IMessageBroker messageBroker;
	private final ILockProvider lockProvider;
	private final boolean isServiceLogIncludeUsers;
	private final AuthenticationRequestHandler authenticationRequestHandler;

	/** Constructor */
	public SolmeRioServiceInfo(ServicePermissions permissions,
			StorageLayer storageLayer, String projectName, User user,
			SpecificationLoader specificationLoader,
			ServerConfiguration serverConfiguration, ISolmeRioLogger logger,
			ILockProvider lockProvider, boolean readCaching,
			boolean isServiceLogIncludeUsers,
			AuthenticationRequestHandler authenticationRequestHandler)
					throws StorageException {
		this.permissions = permissions;
		this.readCaching = readCaching;
		this.storageLayer = storageLayer;
		// Opened before any other storage work; if it throws, no instance exists and the project
		// storage has not been opened yet.
		globalStorageSystem = storageLayer.openGlobalStorageSystem();

		this.projectName = projectName;
		this.user = user;
		this.authenticationRequestHandler = authenticationRequestHandler;

		// For example, a null project name or one that SchedulingConstants treats as maintenance
		// skips the open and leaves the field null.
		if (projectName != null && !SchedulingConstants.isMaintenance((projectName))) {
			projectStorageSystem = IndexUtils.openProjectStorageSystem(
					storageLayer, projectName,
					readCaching);
		} else {
			projectStorageSystem = null;
		}

		this.specificationLoader = specificationLoader;
		this.serverConfiguration = serverConfiguration;
		this.logger = logger;
		this.lockProvider = lockProvider;

		messageBroker = storageLayer.getMessageBroker();

		this.isServiceLogIncludeUsers = isServiceLogIncludeUsers;
	}

	/** {@inheritDoc} */
	@Override
	public SchemaAwareStorageSystem getGlobalStorageSystem() {
		return globalStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public ServicePermissions getPermissions() {
		return permissions;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized ISolmeRioLogger getLogger() {
		// Only this getter is synchronized; the field is final, so each call returns the same
		// logger.
		return logger;
	}

	/** {@inheritDoc} */
	@Override
	public String getProjectId() {
		return projectName;
	}

	/** {@inheritDoc} */
	@Override
	public User getUser() {
		return user;
	}

	/** {@inheritDoc} */
	@Override
	public CommitResolvingStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public CommitResolvingStorageSystem getProjectStorageSystem(
			String projectId) throws StorageException {
		// Does not consult the cached field: it opens through IndexUtils on each call, applies no
		// maintenance check, and can throw StorageException.
		return IndexUtils.openProjectStorageSystem(storageLayer, projectId,
				readCaching);
	}

	/** {@inheritDoc} */
	@Override
	public SpecificationLoader getSpecificationLoader() {
		return specificationLoader;
	}

	/** {@inheritDoc} */
	@Override
	public StorageLayer getStorageLayer() {
		return storageLayer;
	}

	/** {@inheritDoc} */
	@Override
	public ServerConfiguration getServerConfiguration() {
		return serverConfiguration;
	}

	/** {@inheritDoc} */
	@Override
	public ILockProvider getLockProvider() {
		return lockProvider;
	}

	/** {@inheritDoc} */
	@Override
	public IMessageBroker getMessageBroker() {
		return messageBroker;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isServiceLogIncludeUsers() {
		return isServiceLogIncludeUsers;
	}

	/** {@inheritDoc} */
	@Override
	public AuthenticationRequestHandler getAuthenticationRequestHandler() {
		return authenticationRequestHandler;
	}
}
