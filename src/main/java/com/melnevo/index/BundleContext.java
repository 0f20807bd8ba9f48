package com.melnevo.index;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.mail.MailNotificationOption;
import com.melnevo.core.mail.SmtpServerOptions;
import com.melnevo.index.backup.AutoBackupOption;
import com.melnevo.index.backup.snapshot.AutoStorageSnapshotOption;
import com.melnevo.index.external.DelayedExternalUploadIntegrationTrigger;
import com.melnevo.index.external.ExternalStorageBackendOption;
import com.melnevo.index.external.GloballyEnforceDefaultStorageOption;
import com.melnevo.index.repository.artifactory.ArtifactoryGlobalArchiveContentIndexMaintenanceTrigger;
import com.melnevo.index.repository.git.GitPrivateKeyOption;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;
import com.melnevo.index.tracking.PartitionTrackingGroupsOption;
import com.melnevo.index.usage_data.UsageDataReportingOption;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.core.driver.MelnevoInstallationUtils;
import org.solmerio.engine.index.option.ECrontabMacro;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJobRegistry;

/**
 * Bundle context of the Melnevo index bundle. Besides the bundle's resources it gives the version details of the
 * running build.
 */
public class BundleContext extends BundleContextBase {

	/** Directory (relative to the installation) that holds the resource directories of the bundles. */
	private static final String RESOURCE_DIRECTORY = "resources";

	/** Version details used when the classes do not come from a jar with version information. */
	private static final String DEVELOPMENT_BUILD = "development build";

	/** The singleton instance. */
	private static BundleContext instance;

	/**
	 * Constructor. Only the first constructed context becomes the singleton and registers the bundle's server
	 * options and periodic maintenance triggers: the daily removal of archive contents unused for two days, and an
	 * hourly integration of committed upload sessions that were left unscheduled.
	 */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);

		synchronized (BundleContext.class) {
			if (instance == null) {
				instance = this;
				registerGlobalOptions();
				PeriodicMaintenanceJobRegistry.getInstance().addScheduledTrigger(ECrontabMacro.DAILY.getExpression(),
						ArtifactoryGlobalArchiveContentIndexMaintenanceTrigger.class);
				PeriodicMaintenanceJobRegistry.getInstance().addScheduledTrigger(ECrontabMacro.HOURLY.getExpression(),
						DelayedExternalUploadIntegrationTrigger.class);
			}
		}
	}

	/** Registers the server options of the bundle. */
	private static void registerGlobalOptions() {
		ServerOptionRegistry registry = ServerOptionRegistry.getInstance();
		registry.registerOptionDescriptor(PartitionTrackingGroupsOption.OPTION_NAME,
				PartitionTrackingGroupsOption.OPTION_DESCRIPTION, PartitionTrackingGroupsOption.class, false, false);
		registry.registerOptionDescriptor(AutoBackupOption.OPTION_NAME, AutoBackupOption.OPTION_DESCRIPTION,
				AutoBackupOption.class, false, false);
		registry.registerOptionDescriptor(AutoStorageSnapshotOption.OPTION_NAME,
				AutoStorageSnapshotOption.OPTION_DESCRIPTION, AutoStorageSnapshotOption.class, false, false);
		registry.registerOptionDescriptor(UsageDataReportingOption.OPTION_NAME,
				UsageDataReportingOption.OPTION_DESCRIPTION, UsageDataReportingOption.class, false, false);
		registry.registerOptionDescriptor(AbapSystemDescription.OPTION_NAME, AbapSystemDescription.OPTION_DESCRIPTION,
				AbapSystemDescription.class, true, false);
		registry.registerOptionDescriptor(GlobalSapSystemConnectionOption.OPTION_NAME,
				GlobalSapSystemConnectionOption.OPTION_DESCRIPTION, GlobalSapSystemConnectionOption.class, false,
				false);
		registry.registerOptionDescriptor(ExternalStorageBackendOption.OPTION_NAME,
				ExternalStorageBackendOption.OPTION_DESCRIPTION, ExternalStorageBackendOption.class, false, false);
		registry.registerOptionDescriptor(GloballyEnforceDefaultStorageOption.OPTION_NAME,
				GloballyEnforceDefaultStorageOption.OPTION_DESCRIPTION, GloballyEnforceDefaultStorageOption.class,
				false, false);
		registry.registerOptionDescriptor("auth.github.application", "GitHub application",
				GitHubApplicationDescription.class, false, false);
		registry.registerOptionDescriptor(SmtpServerOptions.OPTION_NAME, "SMTP server", SmtpServerOptions.class, false,
				false);
		registry.registerOptionDescriptor(MailNotificationOption.OPTION_NAME, "Mail notifications",
				MailNotificationOption.class, false, false);
		registry.registerOptionDescriptor(GitPrivateKeyOption.OPTION_NAME, "Git SSH private keys",
				GitPrivateKeyOption.class, true, false);
	}

	/**
	 * Returns the singleton instance. If no bundle context was constructed yet, one with the resource directory of
	 * the installation is created.
	 */
	public synchronized static BundleContext getInstance() {
		if (instance == null) {
			new BundleContext(new BundleInfo(MelnevoInstallationUtils
					.locateFile(RESOURCE_DIRECTORY + "/" + BundleContext.class.getPackage().getName())));
		}
		return instance;
	}

	/**
	 * Returns the details of the running build: the implementation version from the manifest of the jar holding this
	 * bundle (e.g. the build number), or "development build" if there is none.
	 */
	public String getMelnevoVersionDetails() {
		Package bundlePackage = BundleContext.class.getPackage();
		if (bundlePackage != null && bundlePackage.getImplementationVersion() != null) {
			return bundlePackage.getImplementationVersion();
		}
		return DEVELOPMENT_BUILD;
	}
}
