package com.melnevo.core.migration.migrators;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melnevo.core.migration.MigrationException;

/** Migrates the dashboards stored before version 105: a path names its project by "project", not "Project". */
public class MigrateVersion105Dashboards extends DashboardMigratorBase {

	/** Migrates the given dashboard descriptor. */
	public static String migrateDescriptor(String descriptorJson) throws MigrationException {
		return new MigrateVersion105Dashboards().migrateDescriptorJSON(descriptorJson);
	}

	/** {@inheritDoc} */
	@Override
	protected JsonObject migrateWidget(JsonObject widget) {
		renameProjectKey(widget.get("path"));
		JsonElement additionalPaths = widget.get("Additional paths");
		if (additionalPaths != null && additionalPaths.isJsonArray()) {
			additionalPaths.getAsJsonArray().forEach(MigrateVersion105Dashboards::renameProjectKey);
		}
		return widget;
	}

	/** Renames the key "Project" of the given path (if it is an object) to "project". */
	private static void renameProjectKey(JsonElement path) {
		if (path != null && path.isJsonObject() && path.getAsJsonObject().has("Project")
				&& !path.getAsJsonObject().has("project")) {
			path.getAsJsonObject().add("project", path.getAsJsonObject().remove("Project"));
		}
	}
}
