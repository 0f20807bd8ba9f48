package com.melnevo.core.migration.migrators;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Migrates the dashboards stored before version 115: a widget that is not configured yet has no "Project" parameter
 * instead of an empty or <code>null</code> one.
 */
public class MigrateVersion115Dashboards extends DashboardMigratorBase {

	/** {@inheritDoc} */
	@Override
	protected JsonObject migrateWidget(JsonObject widget) {
		JsonElement project = widget.get("Project");
		if (project != null && (project.isJsonNull() || project.isJsonPrimitive() && project.getAsString().isEmpty())) {
			widget.remove("Project");
		}
		return widget;
	}
}
