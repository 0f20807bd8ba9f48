package com.melnevo.service.dashboard;

import com.melnevo.index.BundleContext;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.commons.RamUtils;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.service.license.LicenseInfoService;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Information about the Melnevo as a whole for the client. */
@ExportToJavaScript
public class PerspectiveContextMelnevoInfo {
	/** The version details. */
	public final String versionDetails = BundleContext.getInstance().getMelnevoVersionDetails();

	/** The admin contact URL. */
	public final String adminContactURL;

	/** The license information. */
	public final LicenseInfoService.LicenseInfo licenseInfo;

	/** The set of enabled features. If empty, no feature is enabled. */
	public final Set<EFeatureToggle> enabledFeatureToggles;

	/** The instance name. */
	public final String instanceName;

	/** The number of workers. */
	public final int numberOfWorkers;

	/** The shadow mode */
	public final boolean shadowMode;

	/** True, if sufficient RAM available to support numberOfWorkers of workers */
	public final boolean hasSufficientRam;

	/** Amount of available memory in megabytes, followed by the suffix "Mb". */
	public final String availableMemory;

	/** Constructor. */
	public PerspectiveContextMelnevoInfo(String adminContactURL, String instanceName, int numberOfWorkers,
			boolean shadowMode) {
		this.adminContactURL = adminContactURL;
		licenseInfo = createLicenseInfo();
		// Must run before the RAM check below, which reads this set.
		enabledFeatureToggles = getEnabledFeatureToggles();
		this.instanceName = instanceName;
		this.numberOfWorkers = numberOfWorkers;
		this.shadowMode = shadowMode;
		// maxRam comes from the JVM max heap argument, in megabytes, and feeds both the RAM check
		// and the displayed value.
		long maxRam = RamUtils.getRamSizeMB(RamUtils.getXmxArgument());
		// The DISABLE_MEMORY_CHECK toggle forces this to true, even when the RAM is too small for
		// the number of workers.
		hasSufficientRam = RamUtils.hasSufficientRam(numberOfWorkers, maxRam)
				|| enabledFeatureToggles.contains(EFeatureToggle.DISABLE_MEMORY_CHECK);
		// For example, a maxRam of 4096 gives "4096Mb".
		availableMemory = String.valueOf(maxRam) + "Mb";
	}

	/** Create a {@link LicenseInfoService.LicenseInfo}. */
	private static LicenseInfoService.LicenseInfo createLicenseInfo() {
		// License, location and errors are read from the shared LicenseManager each time a context
		// is built.
		LicenseManager licenseManager = LicenseManager.getInstance();
		return new LicenseInfoService.LicenseInfo(licenseManager.getLicense(), licenseManager.getLicenseLocation(),
				licenseManager.getErrors());
	}

	/** Returns the feature toggles that are enabled. */
	private static Set<EFeatureToggle> getEnabledFeatureToggles() {
		// Only toggles that report enabled at construction time are collected, so the set is empty
		// when none is on.
		return Stream.of(EFeatureToggle.values()).filter(EFeatureToggle::isEnabled)
				.collect(Collectors.toSet());
	}

}
