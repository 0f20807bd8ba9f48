package org.solmerio.engine.service.handler;

import com.google.common.annotations.VisibleForTesting;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.index.ProjectUserActivityIndex;
import org.solmerio.engine.service.index.UserAgentsIndex;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UserPermissionsProvider;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserLastActivityIndex;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Bundles the components shared by all services: storage, global indexes, configuration,
 * authentication and load recording. Everything is built once here, and constructServiceInfo
 * combines it with per-request data.
 */
public class StaticServiceContext implements IStaticServiceContext {

  /** Prefix for all service URIs */
  private final String urlPrefix;

  /** The storage layer to use for this service and all its components */
  private final StorageLayer storageLayer;

  /** The global storage system */
  private final SchemaAwareStorageSystem globalStorageSystem;

  /** Specification loader for all builder specs that is used for all builds. */
  private final SpecificationLoader specificationLoader;

  /** Index of user groups */
  private final UserGroupIndex userGroupIndex;

  /** The permission index */
  private final PermissionIndex permissionIndex;

  /** The project index */
  private final ProjectIndex projectIndex;

  /**
   * The meta index that contains all CQE versions, and allows to resolve a
   * version to a jar
   */
  private final MetaIndex metaIndex;

  /** SolmeRio service configuration */
  private final ServerConfiguration serverConfiguration;

  /** The authentication handler for basic authentication */
  private final AuthenticationRequestHandler authenticationRequestHandler;

  /** Records the load caused by services */
  private final ServiceLoadRecorder loadRecorder;

  /** The lock provider to use for this service and all its components */
  private final ILockProvider lockProvider;

  /**
   * Constructs new service context. Creates and uses a new global storage system
   */
  public StaticServiceContext(StorageLayer storageLayer, SpecificationLoader specificationLoader, String prefix,
      ServerConfiguration serverConfiguration, ILockProvider lockProvider) throws StorageException {
    // Opens the global storage system from the storage layer. Every global index below is read
    // from that one system.
    this(storageLayer, storageLayer.openGlobalStorageSystem(), specificationLoader, prefix, serverConfiguration,
            lockProvider);
  }

  /**
   * Constructs new service context. Uses the passed global storage system
   */
  @VisibleForTesting
  public StaticServiceContext(StorageLayer storageLayer, SchemaAwareStorageSystem globalStorageSystem,
      SpecificationLoader specificationLoader, String prefix, ServerConfiguration serverConfiguration,
      ILockProvider lockProvider) throws StorageException {
    this.storageLayer = storageLayer;
    this.specificationLoader = specificationLoader;
    this.globalStorageSystem = globalStorageSystem;
    this.metaIndex = globalStorageSystem.openGlobalIndex(MetaIndex.class, null);

    this.userGroupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class, null);
    this.permissionIndex = globalStorageSystem.openGlobalIndex(PermissionIndex.class, null);

    // Removes one leading and one trailing slash, so "/api/" is stored as "api" and the stored
    // prefix has no slash at either end.
    prefix = StringUtils.stripPrefix(prefix, "/");
    prefix = StringUtils.stripSuffix(prefix, "/");
    // Must be assigned before the authentication handler below is created, because that handler
    // receives urlPrefix.
    this.urlPrefix = prefix;

    // This index is only needed by the load recorder, so it is kept as a local rather than a
    // field.
    ProjectUserActivityIndex projectActivityIndex = globalStorageSystem.openGlobalIndex(ProjectUserActivityIndex.class,
            null);
    this.projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class, null);
    this.serverConfiguration = serverConfiguration;
    // Receives the port chosen by determinePort and the broker from the storage layer.
    this.authenticationRequestHandler = new AuthenticationRequestHandler(globalStorageSystem, urlPrefix,
            determinePort(serverConfiguration), serverConfiguration, storageLayer.getMessageBroker());

    ServiceLoadIndex loadIndex = globalStorageSystem.openGlobalIndex(ServiceLoadIndex.class, null);
    UserLastActivityIndex lastActivityIndex = globalStorageSystem.openGlobalIndex(UserLastActivityIndex.class, null);

    loadRecorder = new ServiceLoadRecorder(loadIndex, lastActivityIndex, projectActivityIndex, projectIndex,
            globalStorageSystem.openGlobalIndex(UserAgentsIndex.class, null));

    this.lockProvider = lockProvider;
  }

  /**
   * Determines the port for which this server should be reachable. Uses the HTTP
   * port, or the HTTPS port if no HTTP port is configured.
   */
  private static int determinePort(ServerConfiguration serverConfiguration) {
    // A port of 0 means the port is not configured. For example, HTTP 0 and HTTPS 8443 give 8443.
    // If both are 0, the result is 0.
    int httpPort = serverConfiguration.getHttpPort();
    if (httpPort == 0) {
      return serverConfiguration.getHttpsPort();
    }
    return httpPort;
  }

  /** {@inheritDoc} */
  @Override
  public ISolmeRioServiceInfo constructServiceInfo(String projectOrAlias, User user, IServiceProfiler profilingSupport,
      ISolmeRioLogger logger, boolean readCaching) throws StorageException {
    // A new provider is built on every call, but the permission cache it reads comes from the
    // shared global storage cache provider.
    UserPermissionsProvider userPermissionsProvider = new UserPermissionsProvider(userGroupIndex, permissionIndex,
            storageLayer.getStorageCacheProvider().getGlobalStorageSystemCacheProvider()
                    .getCacheAccess(PermissionCache.class));
    // Permissions are computed for projectOrAlias exactly as given, which may be an alias. The
    // service info itself gets the resolved project name.
    ServicePermissions permissions = new ServicePermissions(userPermissionsProvider.getUserPermissions(user),
            projectOrAlias, projectIndex, permissionIndex);

    String internalProject = projectIndex.resolveAlias(projectOrAlias);

    // The profiler is passed through the storage layer's decorate before being handed on.
    return new SolmeRioServiceInfo(permissions, storageLayer.decorate(profilingSupport), internalProject, user,
            specificationLoader, serverConfiguration, logger, lockProvider, readCaching,
            serverConfiguration.isServiceLogIncludeUsers(), authenticationRequestHandler);
  }

  /** {@inheritDoc} */
  @Override
  public AuthenticationRequestHandler getAuthenticationRequestHandler() {
    return authenticationRequestHandler;
  }

  /** {@inheritDoc} */
  @Override
  public ServiceLoadRecorder getLoadRecorder() {
    return loadRecorder;
  }

  /** {@inheritDoc} */
  @Override
  public String getUrlPrefix() {
    return urlPrefix;
  }

  /** {@inheritDoc} */
  @Override
  public ServerConfiguration getServerConfiguration() {
    return serverConfiguration;
  }

  /** {@inheritDoc} */
  @Override
  public StorageLayer getStorageLayer() {
    return storageLayer;
  }

  /** {@inheritDoc} */
  @Override
  public SchemaAwareStorageSystem getGlobalStorageSystem() {
    return globalStorageSystem;
  }

  /** {@inheritDoc} */
  @Override
  public MetaIndex getMetaIndex() {
    return metaIndex;
  }

  /** {@inheritDoc} */
  @Override
  public SpecificationLoader getSpecificationLoader() {
    return specificationLoader;
  }

  /** {@inheritDoc} */
  @Override
  public PermissionIndex getPermissionIndex() {
    return permissionIndex;
  }

  /** {@inheritDoc} */
  @Override
  public ProjectIndex getProjectIndex() {
    return projectIndex;
  }

  /** {@inheritDoc} */
  @Override
  public IMessageBroker getMessageBroker() {
    // Fetched from the storage layer on each call rather than held in a field.
    return storageLayer.getMessageBroker();
  }

}
