/*
 * Builds a fixed list of system-info rows once, in the constructor, from the server configuration,
 * the MELNEVO_HOME environment variable and the enabled startable components. Each helper appends
 * its rows in call order, mostly through addNonEmpty, which drops rows whose value is empty.
 * convertToKeyValuePairs returns a copy of that list with a freshly computed uptime row inserted,
 * so the stored rows never change after construction.
 */
package com.melnevo.index.utils;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.BundleContext;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.EStartableComponent;
import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.service.config.DatabaseConfiguration;
import org.solmerio.engine.service.config.DistributionConfiguration;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Custom system info fragment which shows Melnevo version, started components and some configuration. */
public class MelnevoSystemInfoFragment extends SystemInfoFragmentBase {

	/** ID. */
	private static final long serialVersionUID = 1L;

	/** Entries. */
	private final List<SystemInfoEntry> entries = new ArrayList<>();

	/** Constructor */
	public MelnevoSystemInfoFragment(ServerConfiguration configuration) {
		// Version must stay the first entry, because convertToKeyValuePairs inserts Uptime at
		// index 1, directly after it.
		entries.add(new SystemInfoEntry("Version",
				EMelnevoVersion.CURRENT_VERSION + " (" + BundleContext.getInstance().getMelnevoVersionDetails()
						+ ")"));
		// Lists only enabled components, with underscores in each enum name turned into spaces and
		// the first letter upper-cased, joined by commas.
		entries.add(new SystemInfoEntry("Started components", Stream.of(EStartableComponent.values())
				.filter(EStartableComponent::isEnabled)
				.map(component -> StringUtils.toFirstUpper(component.name().replace('_', ' ')))
				.collect(Collectors.joining(", "))));

		// The order of these calls fixes the order in which the sections are displayed after
		// Version and Started components.
		addDatabaseConfiguration(configuration.getDatabaseConfiguration());
		addDistributionLayerConfiguration(configuration.getDistributionConfiguration());
		addMelnevoHome();
		addWorkerConfiguration(configuration);
		addServiceLayerConfiguration(configuration);
	}

	private void addDatabaseConfiguration(DatabaseConfiguration configuration) {
		addNonEmpty("Database", StringUtils.toFirstUpper(configuration.getDatabaseType().name()));
		// Cache size and storage directory only mean something for databases stored on local disk,
		// so other types skip them.
		if (configuration.getDatabaseType().isLocalDiskBased()) {
			addNonEmpty("Database cache (MB)", Integer.toString(configuration.getCacheSizeMB()));
			addNonEmpty("Database directory", configuration.getStorageDirectory().getAbsolutePath());
		}
		// Cassandra rows appear only when the Cassandra configuration is in use, whatever the
		// database type shown above.
		if (configuration.isCassandraConfigurationUsed()) {
			addNonEmpty("Cassandra host", configuration.getCassandraConfiguration().getHost());
			addNonEmpty("Cassandra keyspace", configuration.getCassandraConfiguration().getKeyspace());
			addNonEmpty("Cassandra username", configuration.getCassandraConfiguration().getUsername());
			addNonEmpty("Cassandra replication factor",
					Integer.toString(configuration.getCassandraConfiguration().getReplicationFactor()));
			addNonEmpty("Cassandra read consistency",
					StringUtils.toFirstUpper(configuration.getCassandraConfiguration().getReadConsistency().name()));
			addNonEmpty("Cassandra write consistency",
					StringUtils.toFirstUpper(configuration.getCassandraConfiguration().getWriteConsistency().name()));
			addNonEmpty("Cassandra timestamp generator", StringUtils
					.toFirstUpper(configuration.getCassandraConfiguration().getTimestampGenerator().name()));
		}
	}

	private void addDistributionLayerConfiguration(DistributionConfiguration configuration) {
		// A local distribution layer adds no rows at all, not even the layer name.
		if (configuration.getLayer() == DistributionConfiguration.EDistributionLayer.LOCAL) {
			return;
		}

		addNonEmpty("Distribution layer", StringUtils.toFirstUpper(configuration.getLayer().name()));
		addNonEmpty("Distribution layer addresses", StringUtils.concat(configuration.getAddresses(), ", "));
		addNonEmpty("Distribution layer public address", configuration.getPublicAddress());
		addNonEmpty("Distribution layer client mode", Boolean.toString(configuration.isClientMode()));
		// Kubernetes details are listed only when that discovery is enabled.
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

	private void addWorkerConfiguration(ServerConfiguration configuration) {
		if (EStartableComponent.WORKER.isEnabled()) {
			// Adds the entry directly rather than through addNonEmpty, so the worker count skips
			// the empty check.
			entries.add(new SystemInfoEntry("Worker count", configuration.getNumWorkers()));
		}
	}

	private void addMelnevoHome() {
		String melnevoHome = System.getenv("MELNEVO_HOME");
		// Only a non-empty value is made absolute; an empty one is then dropped by addNonEmpty.
		if (!StringUtils.isEmpty(melnevoHome)) {
			// normalize path to an absolute one
			melnevoHome = new File(melnevoHome).getAbsolutePath();
		}
		addNonEmpty("MELNEVO_HOME", melnevoHome);
	}

	private void addServiceLayerConfiguration(ServerConfiguration configuration) {
		// Bind address, ports and logging settings are shown only on nodes running the service
		// server.
		if (!EStartableComponent.SERVICE_SERVER.isEnabled()) {
			return;
		}
		addNonEmpty("Bind hostname", configuration.getBindHostname());
		addNonEmpty("URL prefix", configuration.getUrlPrefix());
		// The HTTP port row is always present and reads "disabled" when HTTP is off, whereas the
		// HTTPS rows are left out entirely in that case.
		if (configuration.isHttpConfigured()) {
			addNonEmpty("HTTP port", Integer.toString(configuration.getHttpPort()));
		} else {
			addNonEmpty("HTTP port", "disabled");
		}
		if (configuration.isHttpsConfigured()) {
			addNonEmpty("HTTPS port", Integer.toString(configuration.getHttpsPort()));
			addNonEmpty("HTTPS keystore path", configuration.getKeyStorePath());
			addNonEmpty("HTTPS certificate alias", configuration.getCertificateAlias());
		}
		addNonEmpty("Service log level", StringUtils.toFirstUpper(configuration.getServiceLogLevel().name()));
		addNonEmpty("User-level logging", Boolean.toString(configuration.isServiceLogIncludeUsers()));
	}

	/**
	 * Shared filter for the optional settings, so unset configuration values produce no row
	 * instead of a blank one.
	 */
	private void addNonEmpty(String name, String value) {
		if (!StringUtils.isEmpty(value)) {
			entries.add(new SystemInfoEntry(name, value));
		}
	}

	@Override
	public String getFragmentCaption() {
		return "Melnevo Version and Configuration";
	}

	@Override
	public int getFragmentOrder() {
		// Add it at the very beginning
		return 0;
	}

	@Override
	public long getUpdateIntervalMillis() {
		// This info does not change
		return Long.MAX_VALUE;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		// Copies the list so that the Uptime row is not stored; inserting it into entries itself
		// would add one more Uptime row on every call.
		List<SystemInfoEntry> result = new ArrayList<>(entries);
		// Uptime is the current time minus getCreatedAt in milliseconds, recomputed on each call,
		// so it stays current even though the fragment asks for no refreshes.
		result.add(1, new SystemInfoEntry("Uptime",
				formatDuration(Duration.ofMillis(DateUtils.getNow().getTime() - getCreatedAt()))));
		return result;
	}

	/**
	 * Seconds are dropped, days and hours appear only when non-zero, and minutes are always
	 * written. For example, 90,061,000 ms gives 1 day, 25 % 24 = 1 hour and 1501 % 60 = 1 minute,
	 * producing "1 days 1 hours 1 minutes " with a trailing space, while 30 seconds gives "0
	 * minutes ".
	 */
	private static String formatDuration(Duration duration) {
		StringBuilder result = new StringBuilder();
		long days = duration.toDays();
		if (days > 0) {
			result.append(days).append(" days ");
		}
		// The modulo keeps only the hours left over after whole days; minutes are handled the same
		// way below.
		long hours = duration.toHours() % 24;
		if (hours > 0) {
			result.append(hours).append(" hours ");
		}
		long minutes = duration.toMinutes() % 60;
		result.append(minutes).append(" minutes ");
		return result.toString();
	}
}
