package com.melnevo.core.migration.migrators;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melnevo.core.migration.MigrationException;

/**
 * Migrates the dashboards stored before version 96: the "Additional paths" parameter of a widget is a list of paths;
 * a single path stored there becomes a list holding it.
 */
public class MigrateVersion96Dashboards extends DashboardMigratorBase {

	/** The name of the parameter. */
	private static final String ADDITIONAL_PATHS = "Additional paths";

	/** Migrates the given dashboard descriptor. */
	public static String migrateDescriptor(String descriptorJson) throws MigrationException {
		return new MigrateVersion96Dashboards().migrateDescriptorJSON(descriptorJson);
	}

	/** {@inheritDoc} */
	@Override
	protected JsonObject migrateWidget(JsonObject widget) {
		JsonElement paths = widget.get(ADDITIONAL_PATHS);
		if (paths != null && paths.isJsonObject()) {
			JsonArray list = new JsonArray();
			list.add(paths);
			widget.add(ADDITIONAL_PATHS, list);
		}
		return widget;
	}
}
