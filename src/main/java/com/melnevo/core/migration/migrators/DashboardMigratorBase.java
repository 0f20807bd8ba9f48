package com.melnevo.core.migration.migrators;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.melnevo.core.migration.MigrationException;

import java.util.function.UnaryOperator;

/**
 * Base class for migrations of dashboard descriptors. A dashboard descriptor is a JSON object
 * whose <code>widgets</code> array holds one JSON object per widget; the migration rewrites each
 * widget with {@link #migrateWidget(JsonObject)} and keeps everything else unchanged.
 */
public abstract class DashboardMigratorBase {

	/** The name of the array holding the widgets in a dashboard descriptor. */
	public static final String WIDGETS_KEY = "widgets";

	/** Serializes the migrated descriptors. */
	private static final Gson GSON = new Gson();

	/**
	 * Migrates all widgets of the given dashboard descriptor and returns the migrated descriptor. A
	 * descriptor without widgets is returned unchanged (but normalized).
	 *
	 * @throws MigrationException
	 *             if the descriptor is no JSON object or a widget cannot be migrated.
	 */
	public String migrateDescriptorJSON(String descriptorJson) throws MigrationException {
		JsonObject descriptor;
		try {
			JsonElement parsed = JsonParser.parseString(descriptorJson);
			if (!parsed.isJsonObject()) {
				throw new MigrationException("Dashboard descriptor is no JSON object: " + descriptorJson);
			}
			descriptor = parsed.getAsJsonObject();
		} catch (JsonParseException e) {
			throw new MigrationException("Dashboard descriptor is no valid JSON.", e);
		}

		JsonElement widgets = descriptor.get(WIDGETS_KEY);
		if (widgets != null && widgets.isJsonArray()) {
			JsonArray migratedWidgets = new JsonArray();
			for (JsonElement widget : widgets.getAsJsonArray()) {
				if (widget.isJsonObject()) {
					migratedWidgets.add(migrateWidgetChecked(widget.getAsJsonObject()));
				} else {
					migratedWidgets.add(widget);
				}
			}
			descriptor.add(WIDGETS_KEY, migratedWidgets);
		}
		return GSON.toJson(descriptor);
	}

	/**
	 * Migrates a single widget, turning runtime failures caused by an unexpected widget structure
	 * into {@link MigrationException}s.
	 */
	protected JsonObject migrateWidgetChecked(JsonObject widget) throws MigrationException {
		try {
			return migrateWidget(widget);
		} catch (IllegalStateException | UnsupportedOperationException | ClassCastException | NullPointerException e) {
			throw new MigrationException("Could not migrate dashboard widget " + widget, e);
		}
	}

	/**
	 * Migrates a single widget. The widget may be changed in place and returned, or a new widget may
	 * be returned.
	 */
	protected abstract JsonObject migrateWidget(JsonObject widget) throws MigrationException;

	/**
	 * Migrates every widget with a function. Unlike other migrators, a widget whose structure the
	 * function does not expect (so that it fails with a runtime exception) is kept unchanged instead
	 * of failing the whole migration.
	 */
	public static class SafeJsonWidgetMigrator extends DashboardMigratorBase {

		/** The migration of a single widget. */
		private final UnaryOperator<JsonObject> widgetMigration;

		/** Constructor. */
		public SafeJsonWidgetMigrator(UnaryOperator<JsonObject> widgetMigration) {
			this.widgetMigration = widgetMigration;
		}

		/** Migrates all widgets of the dashboard descriptor (see {@link #migrateDescriptorJSON(String)}). */
		public String migrate(String descriptorJson) throws MigrationException {
			return migrateDescriptorJSON(descriptorJson);
		}

		/** {@inheritDoc} */
		@Override
		protected JsonObject migrateWidgetChecked(JsonObject widget) {
			// The function may have changed the widget before failing, so it works on a copy.
			JsonObject copy = widget.deepCopy();
			try {
				JsonObject migrated = widgetMigration.apply(copy);
				if (migrated == null) {
					return widget;
				}
				return migrated;
			} catch (RuntimeException e) {
				return widget;
			}
		}

		/** {@inheritDoc} */
		@Override
		protected JsonObject migrateWidget(JsonObject widget) {
			return widgetMigration.apply(widget);
		}
	}
}
