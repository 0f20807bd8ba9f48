package org.solmerio.engine.index;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;

/**
 * Bundle context of the engine's index bundle. It registers the storage caches of the bundle's indexes (the alias
 * cache of the project index) and the bundle's server options.
 */
public class BundleContext extends BundleContextBase {

	/** The singleton instance. */
	private static BundleContext instance;

	/**
	 * Constructor. Only the first constructed context becomes the singleton and registers the caches and options.
	 */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);

		synchronized (BundleContext.class) {
			if (instance != null) {
				return;
			}
			instance = this;

			StorageCacheRegistry.registerGlobalCacheFactory(ProjectIndex.AliasCache::new);
			ServerOptionRegistry.getInstance().registerOptionDescriptor(FileSystemAccessOption.OPTION_NAME,
					FileSystemAccessOption.OPTION_DESCRIPTION, FileSystemAccessOption.class, false, false);
			ServerOptionRegistry.getInstance().registerOptionDescriptor(MelnevoWorkingDirectoryOption.OPTION_NAME,
					MelnevoWorkingDirectoryOption.OPTION_DESCRIPTION, MelnevoWorkingDirectoryOption.class, false,
					false);
			ServerOptionRegistry.getInstance().registerOptionDescriptor(AccountCredentialsOption.OPTION_NAME,
					"Account credentials", AccountCredentialsOption.class, true, false);
		}
	}

	/** Returns the singleton instance. */
	public synchronized static BundleContext getInstance() {
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
