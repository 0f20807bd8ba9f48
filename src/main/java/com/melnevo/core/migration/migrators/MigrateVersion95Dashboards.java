package com.melnevo.core.migration.migrators;

import com.google.gson.JsonObject;
import com.melnevo.core.migration.MigrationException;

/** Migrates the dashboards stored before version 95: the path parameter of a widget is named "path", not "Path". */
public class MigrateVersion95Dashboards extends DashboardMigratorBase {

	/** Migrates the given dashboard descriptor. */
	public static String migrateDescriptor(String descriptorJson) throws MigrationException {
		return new MigrateVersion95Dashboards().migrateDescriptorJSON(descriptorJson);
	}

	/** {@inheritDoc} */
	@Override
	protected JsonObject migrateWidget(JsonObject widget) {
		if (widget.has("Path") && !widget.has("path")) {
			widget.add("path", widget.remove("Path"));
		}
		return widget;
	}
}
