package com.melnevo.core.migration.migrators;

import com.google.gson.JsonObject;

/**
 * Migrates the dashboards stored before version 112: the stored test queries of a widget are named "Stored Test
 * Queries", not "stored test queries".
 */
public class MigrateVersion112Dashboards extends DashboardMigratorBase {

	/** {@inheritDoc} */
	@Override
	protected JsonObject migrateWidget(JsonObject widget) {
		if (widget.has("stored test queries") && !widget.has("Stored Test Queries")) {
			widget.add("Stored Test Queries", widget.remove("stored test queries"));
		}
		return widget;
	}
}
