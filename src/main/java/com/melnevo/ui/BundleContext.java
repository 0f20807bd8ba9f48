package com.melnevo.ui;

import com.melnevo.ui.base.MelnevoBaseJSModule;
import com.melnevo.ui.build.JavaScriptManager;
import com.melnevo.ui.commons.MelnevoCommonsJSModule;
import com.melnevo.ui.data.GeneratedDataClassesJSModule;
import com.melnevo.ui.resources.ImageRetriever;
import com.melnevo.ui.resources.ImageService;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.service.ServiceRegistry;

/**
 * Bundle context of the web UI bundle. It gives access to the bundle's resource directory (e.g.
 * the JavaScript build directory and generated CSS) and to the {@link JavaScriptManager}.
 */
public class BundleContext extends BundleContextBase {

	/** The singleton instance. */
	private static BundleContext instance;

	/**
	 * Constructor. Only the first constructed context becomes the singleton and registers the
	 * services, images and JavaScript modules of the bundle; later constructions do nothing else.
	 */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);

		synchronized (BundleContext.class) {
			if (instance != null) {
				return;
			}
			instance = this;

			ServiceRegistry.getInstance().findAndRegisterServices();
			ImageService.registerLookupContext(new ImageRetriever(getClass()));
			getJavaScriptManager().registerModule(MelnevoBaseJSModule.class);
			getJavaScriptManager().registerModule(MelnevoCommonsJSModule.class);
			getJavaScriptManager().registerModule(GeneratedDataClassesJSModule.class);
		}
	}

	/** Returns the singleton instance. */
	public synchronized static BundleContext getInstance() {
		assertInstanceIsNotNull(instance);
		return instance;
	}

	/**
	 * Returns the manager of the bundle's resources, which resolves paths relative to the bundle's
	 * resource directory. The bundle context manages its resources itself.
	 */
	public BundleContextBase getResourceManager() {
		return this;
	}

	/** Returns the manager that compiles and serves the JavaScript of the web UI. */
	public JavaScriptManager getJavaScriptManager() {
		return JavaScriptManager.getInstance();
	}
}
