/*
 * Sets up the landing page bundle once per process. The first constructed context becomes the
 * singleton. When the demo landing page feature toggle is on, it registers the bundle's services,
 * an image lookup, the registration option descriptor and a login page decorator. The decorator
 * reads the registration options each time it is called. It offers a registration link only while
 * those options exist and are enabled.
 */
package com.melnevo.landing;

import com.melnevo.landing.registration.RegistrationOptions;
import com.melnevo.ui.base.LoginContextService;
import com.melnevo.ui.login.ILoginPageDecorator;
import com.melnevo.ui.resources.ImageRetriever;
import com.melnevo.ui.resources.ImageService;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.ServiceRegistry;

/** Bundle context for the landing page bundle */
public class BundleContext extends BundleContextBase {

	private static BundleContext instance;

	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);

		// Locking on the class makes the null check and the assignment one step. Any later context
		// returns early, so registration runs at most once.
		synchronized (BundleContext.class) {
			if (instance != null) {
				return;
			}
			instance = this;

			if (EFeatureToggle.ENABLE_DEMO_LANDING_PAGE.isEnabled()) {
				ServiceRegistry.getInstance().findAndRegisterServices();
				ImageService.registerLookupContext(new ImageRetriever(getClass()));

				registerGlobalOptions();
				registerLoginDecorator();
			}
		}
	}

	/** Registers the registration options as global options. */
	private static void registerGlobalOptions() {
		ServerOptionRegistry.getInstance().registerOptionDescriptor("registration.options", "User Registration",
				RegistrationOptions.class, false, false);
	}

	/** Registers the login decorator. */
	private static void registerLoginDecorator() {
		// A storage failure, missing options or disabled registration all make the decorator
		// return null, so no decoration is produced.
		LoginContextService.DECORATOR = globalStorageSystem -> {
			try {
				ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
				RegistrationOptions registrationOption = ServerOptionRegistry.getInstance()
						.getOption("server", "registration.options", null, RegistrationOptions.class, optionIndex);

				if (registrationOption == null || !registrationOption.enabled) {
					return null;
				}
				return new ILoginPageDecorator.LoginPageDecoration("No account yet? ", "Register here!",
						"landing.html#registration");
			} catch (StorageException e) {
				return null;
			}
		};
	}

	/** Returns the singleton instance. */
	public synchronized static BundleContext getInstance() {
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
