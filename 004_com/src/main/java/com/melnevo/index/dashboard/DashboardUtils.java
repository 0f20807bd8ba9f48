package com.melnevo.index.dashboard;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.index.dashboard.templates.EDashboardTemplateDescriptorVersion;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

public class DashboardUtils {

	public static final String DASHBOARD_DESCRIPTOR = "dashboard descriptor";

	/** Parses the given template XML and stores it in the dashboard template index. */
	public static void saveDashboardTemplate(byte[] templateXML, SchemaAwareStorageSystem schemaAwareStorageSystem)
			throws StorageException, InternalServiceException {
		// Template XML is parsed against the current descriptor version.
		DashboardTemplateDescriptor templateDescriptor = MelnevoVersionContainer.fromXml(templateXML,
				DashboardTemplateDescriptor.class, EDashboardTemplateDescriptorVersion.CURRENT_VERSION,
				DASHBOARD_DESCRIPTOR);
		String qualifiedName = templateDescriptor.getQualifiedName();

		DashboardTemplateIndex dashboardTemplateIndex = schemaAwareStorageSystem
				.openGlobalIndex(DashboardTemplateIndex.class, null);
		// Templates are keyed by their qualified name.
		dashboardTemplateIndex.setValue(qualifiedName, templateDescriptor);
	}

	/**
	 * Go through all widgets that have at least one (possible) path to a Melnevo
	 * project. The returned set of project names will
	 * <ul>
	 *     <li>not contain duplicates</li>
	 *     <li>not contain empty strings (would occur as project names for widgets that are in the dashboard,
	 *         but not configured yet)</li>
	 * </ul>
	 */
	public static Set<String> extractProjectNamesFromDashboard(String dashboardDescriptorJson, ILogger logger) {

		JsonObject descriptor;
		try {
			// On malformed JSON an empty set is returned, so callers add or remove no mappings for
			// that dashboard.
			descriptor = JsonUtils.deserializeFromJson(dashboardDescriptorJson, JsonObject.class);
		} catch (SolmeRioException e) {
			logger.error("Could not extract projects from dashboard, error during JSON deserialization of dashboard",
					e);
			return Collections.emptySet();
		}

		Set<String> projectNames = new HashSet<>();
		for (JsonElement widget : descriptor.getAsJsonArray("widgets")) {
			JsonObject widgetJson = widget.getAsJsonObject();
			// A path parameter in the widget description.
			JsonUtils.getWithCapitalizedOrLowercaseKey(widgetJson, "path").ifPresent(pathParameterValue -> {
				projectNames.add(pathParameterValue.getAsJsonObject().get("project").getAsString());
			});
			// Widgets with an "additional paths" parameter, each containing a full path element.
			JsonUtils.getWithCapitalizedOrLowercaseKey(widgetJson, "Additional paths")
					.ifPresent(pathListParameterValue -> {
						for (JsonElement additionalPath : pathListParameterValue.getAsJsonArray()) {
							projectNames.add(JsonUtils
									.getWithCapitalizedOrLowercaseKey(additionalPath.getAsJsonObject(), "project").get()
									.getAsString());
						}
					});
			// A simple project name parameter in the widget description.
			JsonUtils.getWithCapitalizedOrLowercaseKey(widgetJson, "Project").ifPresent(projectParameterValue -> {
				// The parameter may hold JSON null
				if (!projectParameterValue.isJsonNull()) {
					projectNames.add(projectParameterValue.getAsString());
				}
			});
		}

		// Widgets that are not configured yet lead to empty project names.
		projectNames.removeIf(StringUtils::isEmpty);
		return projectNames;
	}

	/**
	 * Stores the given dashboard into the DashboardIndex and removes old mappings from {@link ProjectDashboardsMappingIndex} and adds new mappings.
	 *
	 * @param qualifiedName Full name of dashboard (including owner).
	 * @param descriptor The descriptor to store in the index.
	 * @param oldDashboard The old Dashboard; it can be empty iff the dashboard is not yet present in the index.
	 * @param logger Logger.
	 * @throws StorageException if the index update fails.
	 */
	public static void storeDashboardInIndexes(String qualifiedName, DashboardDescriptor descriptor,
			DashboardIndex dashboardIndex, ProjectDashboardsMappingIndex projectDashboardsMappingIndex,
			Optional<DashboardDescriptor> oldDashboard, ILogger logger) throws StorageException {
		// The dashboard is stored first; the old mappings are computed from the old descriptor's
		// JSON, which is passed in separately.
		dashboardIndex.storeDashboard(qualifiedName, descriptor);

		// Remove old project-dashboard mappings
		if (oldDashboard.isPresent()) {
			Set<String> projectsReferencedInOldDashboard = DashboardUtils.extractProjectNamesFromDashboard(
					oldDashboard.get().descriptorJSON, logger);
			// Removal must run before the add below; otherwise projects referenced by both the old
			// and new versions would lose their mapping.
			projectDashboardsMappingIndex.removeMappings(qualifiedName, projectsReferencedInOldDashboard);
		}

		// Create new project-dashboard mappings
		Set<String> projectsReferencedInNewDashboard = DashboardUtils
				.extractProjectNamesFromDashboard(descriptor.descriptorJSON, logger);

		projectDashboardsMappingIndex.addProjectDashboardMappings(qualifiedName, projectsReferencedInNewDashboard);
	}

	/**
	 * Removes the given dashboard from all dashboard indexes.
	 *
	 * @param qualifiedDashboardName Full name of dashboard (including owner).
	 * @throws StorageException if the index update fails.
	 */
	public static void removeDashboardFromIndexes(String qualifiedDashboardName, DashboardIndex dashboardIndex,
			ProjectDashboardsMappingIndex projectDashboardMappingIndex) throws StorageException {
		// The dashboard and all of its project mappings are removed by name, whichever projects it
		// referenced.
		dashboardIndex.removeDashboard(qualifiedDashboardName);
		projectDashboardMappingIndex.removeMappingsForDashboard(qualifiedDashboardName);
	}

}
