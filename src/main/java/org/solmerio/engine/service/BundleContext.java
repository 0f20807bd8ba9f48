package org.solmerio.engine.service;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.index.option.ECrontabMacro;
import org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJobRegistry;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.service.authentication.OutdatedSessionCleanupTrigger;
import org.solmerio.engine.service.permissions.PermissionCache;

/**
 * Bundle context of the engine's service bundle. It registers the storage caches of the bundle's indexes (the
 * permission cache of the user, group and permission indexes) and the daily removal of sessions expired for a day.
 */
public class BundleContext extends BundleContextBase {

	/** The singleton instance. */
	private static BundleContext instance;

	/**
	 * Constructor. Only the first constructed context becomes the singleton and registers the caches and the session
	 * cleanup.
	 */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);

		synchronized (BundleContext.class) {
			if (instance != null) {
				return;
			}
			instance = this;

			StorageCacheRegistry.registerGlobalCacheFactory(PermissionCache::new);
			PeriodicMaintenanceJobRegistry.getInstance().addScheduledTrigger(ECrontabMacro.DAILY.getExpression(),
					OutdatedSessionCleanupTrigger.class);
		}
	}

	/** Returns the singleton instance. */
	public synchronized static BundleContext getInstance() {
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
