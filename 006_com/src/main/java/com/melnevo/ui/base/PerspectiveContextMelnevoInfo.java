package com.melnevo.ui.base;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.BundleContext;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.commons.RamUtils;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.license.LicenseInfoService;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Information pertaining to the Melnevo version and licence that is required by the web UI.
 *
 * @see PerspectiveContext
 */
@ExportToJavaScript
public class PerspectiveContextMelnevoInfo {

	/** Version information about Melnevo. */
	@JsonProperty("versionDetails")
	public final String versionDetails;

	/** Contact information for maintaining Melnevo. */
	@JsonProperty("adminContactURL")
	public final String adminContactURL;

	/** The license info. */
	@JsonProperty("licenseInfo")
	public final LicenseInfoService.LicenseInfo licenseInfo;

	/** The enabled feature toggles. */
	@JsonProperty("enabledFeatureToggles")
	public final Set<EFeatureToggle> enabledFeatureToggles;

	/** The Instance Name. */
	@JsonProperty("instanceName")
	public final String instanceName;

	/** Number of Melnevo workers. */
	@JsonProperty("numberOfWorkers")
	public final int numberOfWorkers;

	/** Does the system have sufficient RAM. */
	@JsonProperty("hasSufficientRam")
	public final boolean hasSufficientRam;

	/** The amount of available memory. */
	@JsonProperty("availableMemory")
	public final String availableMemory;

	/**
	 * If true, Melnevo runs in shadow mode.
	 */
	@JsonProperty("shadowMode")
	public final boolean shadowMode;

	/** Constructor. */
	public PerspectiveContextMelnevoInfo(String adminUrl, ISolmeRioServiceInfo info, boolean shadowMode) {
		// All values are read when the object is built, so each request sees the current license,
		// toggles and configuration.
		versionDetails = BundleContext.getInstance().getMelnevoVersionDetails();
		adminContactURL = adminUrl;
		licenseInfo = createLicenseInfo();
		enabledFeatureToggles = getEnabledFeatureToggles();
		instanceName = info.getServerConfiguration().getInstanceName();
		numberOfWorkers = info.getServerConfiguration().getNumWorkers();
		this.shadowMode = shadowMode;

		// The size is taken from the Xmx argument in MB, not from physical memory.
		long ramSize = RamUtils.getRamSizeMB(RamUtils.getXmxArgument());
		// enabledFeatureToggles must already be set here. With DISABLE_MEMORY_CHECK enabled, the
		// flag is true whatever the RAM size.
		hasSufficientRam = RamUtils.hasSufficientRam(numberOfWorkers, ramSize) || enabledFeatureToggles.contains(
				EFeatureToggle.DISABLE_MEMORY_CHECK);

		// For example, a size of 4096 gives "4096Mb".
		availableMemory = String.valueOf(ramSize) + "Mb";
	}

	/** Returns the current license info. */
	private static LicenseInfoService.LicenseInfo createLicenseInfo() {
		LicenseManager manager = LicenseManager.getInstance();
		return new LicenseInfoService.LicenseInfo(manager.getLicense(), manager.getLicenseLocation(),
				manager.getErrors());
	}

	private static Set<EFeatureToggle> getEnabledFeatureToggles() {
		// Keeps every toggle whose isEnabled returns true. The set is empty if none are enabled.
		return Stream.of(EFeatureToggle.values()).filter(EFeatureToggle::isEnabled).collect(Collectors.toSet());
	}
}
