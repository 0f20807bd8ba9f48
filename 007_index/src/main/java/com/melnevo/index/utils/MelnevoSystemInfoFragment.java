/*
 * Gathers version and configuration details of the running server into a list of name/value
 * entries while the fragment is constructed, then serves that list with a freshly computed uptime
 * entry. The constructor adds the version and enabled components, then calls the add helpers in a
 * fixed order. Each helper appends to the shared entries list, mostly through addNonEmpty, which
 * drops empty values, so the displayed order follows the call order. The HTTPS step also writes
 * the certificate expiry into the meta index as a side effect. convertToKeyValuePairs works on a
 * copy and inserts the uptime as the second row.
 */
package com.melnevo.index.utils;

import com.melnevo.index.BundleContext;

import eu.galriro.check.framework.core.registry.CheckRegistry;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.driver.MelnevoInstallationUtils;
import org.solmerio.engine.index.EStartableComponent;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.IAnalysisContributor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.service.config.DatabaseConfiguration;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.config.DistributionConfiguration;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Administrative system info fragment for Melnevo. This fragment provides
 * version and configuration details on how the current server instance is
 * configured.
 */
public class MelnevoSystemInfoFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	/** All entries of this fragment. */
	private final List<SystemInfoEntry> entries;

	/** Constructor. */
	public MelnevoSystemInfoFragment(ServerConfiguration configuration, IndexLayer indexLayer)
			throws StorageException {
		super(Long.MAX_VALUE);

		entries = new ArrayList<>();
		// Version must stay the first entry, because the Uptime entry is later inserted at index 1
		// and is meant to follow it directly.
		entries.add(new SystemInfoEntry("Version", BundleContext.getInstance().getMelnevoVersionDetails()));

		// Only enabled components are listed, with underscores in their enum names replaced by
		// spaces and the labels joined with ", ".
		entries.add(new SystemInfoEntry("Started components", Stream.of(EStartableComponent.values())
				.filter(EStartableComponent::isEnabled).map(
						component -> StringUtils.toFirstUpper(component.name().replace('_', ' ')))
				.collect(Collectors.joining(", "))));

		// The order of these calls fixes the order of rows after Version and Started components.
		// Opening the global storage system can throw StorageException, which is why the
		// constructor declares it.
		addDatabaseConfiguration(configuration.getDatabaseConfiguration());
		addDistributionLayerConfiguration(configuration.getDistributionConfiguration());
		addInstallationDetails(indexLayer.openGlobalStorageSystem());
		addWorkerConfiguration(configuration);
		addServiceLayerConfiguration(configuration, indexLayer);
	}

	/** Adds the database configuration details. */
	private void addDatabaseConfiguration(DatabaseConfiguration configuration) {
		addNonEmpty("Database", StringUtils.toFirstUpper(configuration.getDatabaseType().name()));
		// Cache size and storage directory are only reported for database types stored on local
		// disk.
		if (configuration.getDatabaseType().isLocalDiskBased()) {
			addNonEmpty("Database cache (MB)", Integer.toString(configuration.getCacheSizeMB()));
			addNonEmpty("Database directory", configuration.getStorageDirectory().getAbsolutePath());
		}
	}

	/**
	 * Adds the distribution piece of configuration to entries if
	 * {@link DistributionConfiguration#getLayer()} returns a non-local layer.
	 */
	private void addDistributionLayerConfiguration(DistributionConfiguration configuration) {
		// A local distribution layer contributes no entries at all.
		if (configuration.getLayer() == DistributionConfiguration.EDistributionLayer.LOCAL) {
			return;
		}
		addNonEmpty("Distribution layer", StringUtils.toFirstUpper(configuration.getLayer().name()));
		addNonEmpty("Distribution layer addresses", StringUtils.concat(configuration.getAddresses(), ", "));
		addNonEmpty("Distribution layer public address", configuration.getPublicAddress());
		addNonEmpty("Distribution layer client mode", Boolean.toString(configuration.isClientMode()));
		// The four Kubernetes rows appear only when Kubernetes support is enabled in the
		// distribution configuration.
		if (configuration.getKubernetesConfiguration().isEnabled()) {
			addNonEmpty("Distribution layer kubernetes namespace",
					configuration.getKubernetesConfiguration().getNamespace());
			addNonEmpty("Distribution layer service name",
					configuration.getKubernetesConfiguration().getServiceName());
			addNonEmpty("Distribution layer kubernetes service label name",
					configuration.getKubernetesConfiguration().getServiceLabelName());
			addNonEmpty("Distribution layer kubernetes service label value",
					configuration.getKubernetesConfiguration().getServiceLabelValue());
		}
	}

	/** Adds the worker count to entries. */
	private void addWorkerConfiguration(ServerConfiguration configuration) {
		if (EStartableComponent.WORKER.isEnabled()) {
			// Added directly rather than through addNonEmpty, and only when the worker component
			// is running.
			entries.add(new SystemInfoEntry("Worker count", configuration.getNumWorkers()));
		}
	}

	/** Adds all information about the current installation to entries. */
	private void addInstallationDetails(GlobalStorageSystem globalStorageSystem) {
		// Falls back to "not specified" when no installation directory is known, so this row is
		// always present.
		Optional<String> installationDirectory = MelnevoInstallationUtils.getInstallationDirectory()
				.map(path -> path.toAbsolutePath().toString());
		addNonEmpty("Installation directory", installationDirectory.orElse("not specified"));
		// Each location is rendered as "location (N checks)", sorted as strings and joined with
		// newlines, giving one line per location inside a single entry.
		addNonEmpty("Check locations", StringUtils.concat(CheckRegistry.getInstance().getChecksPerLocation().stream()
				.map(entry -> entry.getFirst() + " (" + entry.getSecond() + " checks)").sorted()
				.collect(Collectors.toList()), "\n"));
		addCheckCounts(globalStorageSystem);
	}

	/**
	 * Add information about how many checks of specific types are available in this
	 * installation.
	 */
	private void addCheckCounts(GlobalStorageSystem globalStorageSystem) {
		// Counts are summed over every finding descriptor of every configuration produced by every
		// registered contributor.
		int internalChecks = 0;
		int externalChecks = 0;
		int ownChecks = 0;

		ConfigRegistry configRegistry = ConfigRegistry.getInstance();
		try {
			for (IAnalysisContributor contributor : configRegistry.getContributors()) {
				List<AnalysisConfigurationBase> configurations = contributor
						.createAllConfigurations(globalStorageSystem);
				for (AnalysisConfigurationBase configuration : configurations) {
					List<FindingDescriptor> findings = configuration.getProvidedFindings();
					for (FindingDescriptor findingDescriptor : findings) {
						// Every descriptor counts as exactly one of internal or external. The
						// MELNEVO tool count is kept separately and shown as a detail of the
						// internal count.
						if (findingDescriptor.getTool().isInternal()) {
							internalChecks++;
						} else {
							externalChecks++;
						}
						if (findingDescriptor.getTool() == EAnalysisTool.MELNEVO) {
							ownChecks++;
						}
					}
				}
			}
		} catch (ProjectConfigurationException e) {
			// A contributor failing stops the whole loop; the error is logged and the counts
			// gathered up to that point are still reported below.
			LOGGER.error("Error counting support checks: " + e, e);
		}

		// For example, 120 internal descriptors of which 80 use the MELNEVO tool yield "120 (80
		// core checks)".
		addNonEmpty("Internal Checks", internalChecks + " (" + ownChecks + " core checks)");
		addNonEmpty("External Checks", String.valueOf(externalChecks));
	}

	/**
	 * Adds the service layer configuration to entries if
	 * {@link EStartableComponent#SERVICE_SERVER} is enabled.
	 */
	private void addServiceLayerConfiguration(ServerConfiguration configuration, IndexLayer indexLayer) {
		// Without the service server component, none of the bind, port, HTTPS or logging rows
		// appear.
		if (!EStartableComponent.SERVICE_SERVER.isEnabled()) {
			return;
		}
		addNonEmpty("Bind hostname", configuration.getBindHostname());
		addNonEmpty("URL prefix", configuration.getUrlPrefix());
		if (configuration.isHttpConfigured()) {
			addNonEmpty("HTTP port", Integer.toString(configuration.getHttpPort()));
		} else {
			// The HTTP port row is always present, showing "disabled" instead of a number when
			// HTTP is not configured.
			addNonEmpty("HTTP port", "disabled");
		}

		if (configuration.isHttpsConfigured()) {
			addNonEmpty("HTTPS port", Integer.toString(configuration.getHttpsPort()));
			addNonEmpty("HTTPS keystore path", configuration.getKeyStorePath());
			addHttpsCertificateInformation(configuration, indexLayer);
		}

		addNonEmpty("Service log level", StringUtils.toFirstUpper(configuration.getServiceLogLevel().name()));
		addNonEmpty("User-level logging", Boolean.toString(configuration.isServiceLogIncludeUsers()));
	}

	/**
	 * Reads HTTPS certificate information and adds it to entries. Also writes the
	 * certificate valid date to the meta index.
	 */
	private void addHttpsCertificateInformation(ServerConfiguration configuration, IndexLayer indexLayer) {
		// The alias is reported even if loading the keystore or certificate fails; issuer and
		// expiry are appended only for an X.509 certificate.
		String certificateInfo = "Alias: " + configuration.getCertificateAlias();
		try {
			KeyStore keyStore = configuration.loadHttpsKeyStore();
			Certificate loadedCertificate = keyStore.getCertificate(configuration.getCertificateAlias());
			if (loadedCertificate instanceof X509Certificate) {
				X509Certificate certificate = (X509Certificate) loadedCertificate;
				certificateInfo += ", issued to: " + certificate.getSubjectX500Principal().getName();
				Date notAfter = certificate.getNotAfter();
				certificateInfo += ", valid until: " + DateTimeUtils.getUiFormattedDateString(notAfter.getTime());
				// Stores the expiry as epoch milliseconds in the meta index. If this write fails,
				// the catch below still leaves the issued-to and valid-until parts in the
				// displayed text.
				indexLayer.openMetaIndex().setLongValue("server-certificate-valid-date", notAfter.getTime());
			} else if (loadedCertificate == null) {
				LOGGER.warn("No certificate found for alias: " + configuration.getCertificateAlias());
			} else {
				LOGGER.warn("Unexpected type of certificate: " + loadedCertificate.getClass());
			}
		} catch (IOException | KeyStoreException | StorageException e) {
			// Load and storage errors are logged rather than rethrown, so building the fragment
			// continues and the row is still added with whatever was gathered.
			LOGGER.error("Error loading server certificate: " + e, e);
		}
		addNonEmpty("HTTPS certificate", certificateInfo);
	}

	/** Adds a new entry to entries if the given value is non-empty. */
	private void addNonEmpty(String name, String value) {
		// Keeps blank optional settings out of the list instead of showing empty rows.
		if (StringUtils.isEmpty(value)) {
			return;
		}

		entries.add(new SystemInfoEntry(name, value));
	}

	@Override
	public String getFragmentCaption() {
		return "Melnevo Version and Configuration";
	}

	@Override
	public int getFragmentOrder() {
		return 2;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		// Copying keeps the stored entries unchanged across calls, so repeated calls never
		// accumulate Uptime rows; the uptime is measured from getCreatedAt at each call and is
		// current every time.
		List<SystemInfoEntry> result = new ArrayList<>(entries);
		result.add(1, new SystemInfoEntry("Uptime",
				formatDuration(Duration.between(getCreatedAt(), DateTimeUtils.now()))));
		return result;
	}

	/** Formats the given duration in a human-readable form. */
	private static String formatDuration(Duration duration) {
		StringBuilder result = new StringBuilder();
		// Uses the per-unit parts, not totals: 1 day, 3 hours and 5 minutes gives "1 days 3 hours
		// 5 minutes ". Days and hours are omitted when zero, minutes are always shown and seconds
		// are dropped, so 45 seconds gives "0 minutes ". The result keeps a trailing space.
		long days = duration.toDaysPart();
		if (days > 0) {
			result.append(days).append(" days ");
		}
		long hours = duration.toHoursPart();
		if (hours > 0) {
			result.append(hours).append(" hours ");
		}
		long minutes = duration.toMinutesPart();
		result.append(minutes).append(" minutes ");
		return result.toString();
	}
}
