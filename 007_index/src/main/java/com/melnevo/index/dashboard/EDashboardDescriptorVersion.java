/*
 * Lists dashboard descriptor versions in ascending order, each constant supplying its own migrate
 * step over the descriptor JSON. Steps either delegate to version-specific migrator classes or
 * edit widgets inline. CURRENT_VERSION is the last constant by position, so the declaration order
 * is the version order and must not change.
 */
package com.melnevo.index.dashboard;

import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.DashboardMigratorBase;
import com.melnevo.core.migration.migrators.MigrateVersion105Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion112Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion115Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion95Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion96Dashboards;

/** Available dashboard descriptor migration versions. */
public enum EDashboardDescriptorVersion implements IJsonFileVersion<DashboardDescriptor> {
	
	/**
	 * The oldest listed version has no migration: calling migrate on it always throws.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_21 {
		@Override
		public String migrate(String xml) throws MigrationException {
			throw new UnsupportedOperationException();
		}
	},

	DASHBOARD_DESCRIPTOR_VERSION_22 {
		@Override
		public String migrate(String json) throws MigrationException {
			return MigrateVersion95Dashboards.migrateDescriptor(json);
		}
	},

	DASHBOARD_DESCRIPTOR_VERSION_23 {
		@Override
		public String migrate(String json) throws MigrationException {
			return MigrateVersion96Dashboards.migrateDescriptor(json);
		}
	},

	DASHBOARD_DESCRIPTOR_VERSION_24 {
		@Override
		public String migrate(String json) throws MigrationException {
			// Widgets are edited one by one, and this step only drops the "Enable cushion" key
			// from each.
			return new DashboardMigratorBase.SafeJsonWidgetMigrator(widgetElement -> {
				widgetElement.remove("Enable cushion");
				return widgetElement;
			}).migrate(json);
		}
	},
	
	DASHBOARD_DESCRIPTOR_VERSION_25 {

		@Override
		public String migrate(String json) throws MigrationException {
			return MigrateVersion105Dashboards.migrateDescriptor(json);
		}
	},

	DASHBOARD_DESCRIPTOR_VERSION_26 {
		@Override
		public String migrate(String json) throws MigrationException {
			return new MigrateVersion112Dashboards().migrateDescriptorJSON(json);
		}
	},

	DASHBOARD_DESCRIPTOR_VERSION_27 {
		@Override
		public String migrate(String json) throws MigrationException {
			return new MigrateVersion115Dashboards().migrateDescriptorJSON(json);
		}
	},
	/**
	 * New versions go directly above this semicolon; the latest one then becomes CURRENT_VERSION
	 * automatically.
	 */
	;

	/** Current version */
	public static final EDashboardDescriptorVersion CURRENT_VERSION = values()[values().length - 1];
}
