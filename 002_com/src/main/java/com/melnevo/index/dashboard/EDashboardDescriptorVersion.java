/*
 * Defines the dashboard descriptor versions as enum constants in ascending order, and gives each
 * one a migrate method that rewrites descriptor text for that version. CURRENT_VERSION is the last
 * declared constant, so new versions must be appended at the end. Versions 19 and 20 edit JSON
 * embedded inside descriptor XML, version 21 turns XML into JSON, and version 22 works on JSON
 * directly.
 */
package com.melnevo.index.dashboard;

import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.DashboardMigratorBase;
import com.melnevo.core.migration.migrators.MigrateVersion46Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion73Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion74Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion95Dashboards;
import com.melnevo.core.migration.migrators.XmlToJsonMigrator;

/**
 * Holds all dashboard descriptor versions.
 */
public enum EDashboardDescriptorVersion implements IJsonFileVersion<DashboardDescriptor> {

	DASHBOARD_DESCRIPTOR_VERSION_17 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// There is no earlier format to convert from, so this always throws.
			throw new MigrationException("Can not migrate very first version!");
		}
	},

	DASHBOARD_DESCRIPTOR_VERSION_18 {
		@Override
		public String migrate(String xml) {
			return MigrateVersion46Dashboards.replaceParameterNames(xml);
		}
	},

	DASHBOARD_DESCRIPTOR_VERSION_19 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// The repair function runs on the JSON embedded in the descriptor, and the result is
			// still XML.
			return DashboardMigratorBase.migrateJsonInDescriptorXml(xml,
					MigrateVersion73Dashboards::repairAdditionalPathsParameter);
		}
	},

	DASHBOARD_DESCRIPTOR_VERSION_20 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return DashboardMigratorBase.migrateJsonInDescriptorXml(xml,
					MigrateVersion74Dashboards::removeHideFindingsCreatedBeforeStartParameter);
		}
	},

	DASHBOARD_DESCRIPTOR_VERSION_21 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// This is where the format changes: every later migrate method receives JSON instead
			// of XML.
			return XmlToJsonMigrator.migrate(xml);
		}
	},

	DASHBOARD_DESCRIPTOR_VERSION_22 {
		@Override
		public String migrate(String json) throws MigrationException {
			return MigrateVersion95Dashboards.migrateDescriptor(json);
		}
	};

	/** The current version. */
	public static final EDashboardDescriptorVersion CURRENT_VERSION = EDashboardDescriptorVersion.values()[EDashboardDescriptorVersion.values().length
			- 1];
}
