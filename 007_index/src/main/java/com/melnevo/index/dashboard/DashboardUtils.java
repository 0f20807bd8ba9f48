/*
 * Keeps two indexes in step: the dashboard index, which holds descriptors by ID, and the
 * project-dashboard mapping index, which has one key per project a dashboard's JSON references.
 * Storing drops the old version's mappings, writes the descriptor and then adds mappings for the
 * new JSON. Removal deletes the descriptor and every mapping key for that ID. Template saving is
 * separate and touches only the template index.
 */
package com.melnevo.index.dashboard;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.index.dashboard.templates.EDashboardTemplateDescriptorVersion;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility class for dashboard processing. */
public class DashboardUtils {

	/** Dashboard descriptor. */
	public static final String DASHBOARD_DESCRIPTOR = "dashboard descriptor";

	/** Parses the given template XML and stores it in the dashboard template index. */
	public static void saveDashboardTemplate(byte[] templateXML, SchemaAwareStorageSystem schemaAwareStorageSystem)
			throws StorageException, InternalServiceException {
		// Parsing is pinned to the current template descriptor version. The descriptor's qualified
		// name then becomes the index key, so templates with equal qualified names share one key.
		DashboardTemplateDescriptor templateDescriptor = MelnevoVersionContainer.fromXml(templateXML,
				DashboardTemplateDescriptor.class, EDashboardTemplateDescriptorVersion.CURRENT_VERSION,
				DASHBOARD_DESCRIPTOR);
		String qualifiedName = templateDescriptor.getQualifiedName();

		DashboardTemplateIndex dashboardTemplateIndex = schemaAwareStorageSystem
				.openGlobalIndex(DashboardTemplateIndex.class, null);
		dashboardTemplateIndex.setValue(qualifiedName, templateDescriptor);
	}

	/**
	 * Returns all project ids referenced by the given dashboard.
	 *
	 * @param descriptor A Melnevo dashboard
	 * @return the projectIds of which some artefact is accessed by the given dashboard
	 */
	public static Set<PublicProjectId> extractProjectIdsFromDashboard(JsonNode descriptor) {
		Set<PublicProjectId> projectIds = new HashSet<>();

		// Up to four keys are checked per widget, and results collect in a set, so a project named
		// repeatedly appears once. Example: path {project: a}, Project b and Additional paths
		// [{project: a}, {project: ""}] yield {a, b}.
		for (JsonNode widget : descriptor.get("widgets")) {
			JsonUtils.getWithCapitalizedOrLowercaseKey(widget, "path")
					.flatMap(pathParameterValue -> convertToProjectId(pathParameterValue.get("project")))
					.ifPresent(projectIds::add);

			JsonUtils.getWithCapitalizedOrLowercaseKey(widget, "Additional paths").ifPresent(
					pathListParameterValue -> projectIds.addAll(extractProjectNamesFromPathList(pathListParameterValue)));

			JsonUtils.getWithCapitalizedOrLowercaseKey(widget, "Project")
					.flatMap(DashboardUtils::convertToProjectId)
					.ifPresent(projectIds::add);

			// Unlike the other keys, this one uses a plain get; if it is absent, the helper
			// receives null and adds nothing.
			projectIds.addAll(extractProjectNamesFromPathList(widget.get("Stored Test Queries")));
		}
		return projectIds;
	}

	private static Set<PublicProjectId> extractProjectNamesFromPathList(JsonNode pathListParameterValue) {
		Set<PublicProjectId> projectIds = new HashSet<>();
		// A null list yields an empty set, and path entries without a usable project are skipped.
		if (pathListParameterValue != null) {
			for (JsonNode path : pathListParameterValue) {
				JsonUtils.getWithCapitalizedOrLowercaseKey(path, "project")
						.flatMap(DashboardUtils::convertToProjectId)
						.ifPresent(projectIds::add);
			}
		}
		return projectIds;
	}

	/**
	 * Missing nodes, JSON null and empty text all give empty, so no empty project ID is created.
	 * Other values, such as numbers, are taken as their asText form.
	 */
	private static Optional<PublicProjectId> convertToProjectId(JsonNode projectId) {
		if (projectId == null) {
			return Optional.empty();
		}
		if (projectId.isNull()) {
			return Optional.empty();
		}
		String projectIdAsText = projectId.asText();
		if (StringUtils.isEmpty(projectIdAsText)) {
			return Optional.empty();
		}
		return Optional.of(new PublicProjectId(projectIdAsText));
	}

	/**
	 * Stores the given dashboard descriptor in the dashboard index and updates the mappings in the
	 * projectDashboardMappingIndex.
	 */
	public static void storeDashboardInIndexes(DashboardDescriptor descriptor, DashboardIndex dashboardIndex,
			ProjectDashboardsMappingIndex projectDashboardsMappingIndex, DashboardDescriptor oldDashboard)
			throws StorageException {
		// Old mappings are removed under the new descriptor's ID, which assumes both versions
		// share one ID. A null old dashboard means there is nothing to remove.
		if (oldDashboard != null) {
			Set<PublicProjectId> projectsReferencedInOldDashboard = extractProjectIdsFromDashboard(
					oldDashboard.getDescriptor());
			projectDashboardsMappingIndex.removeMappings(descriptor.getId(), projectsReferencedInOldDashboard);
		}

		dashboardIndex.storeDashboard(descriptor);

		// Adding must come after the removal above: a project referenced by both versions maps to
		// the same key, and removing last would delete it.
		Set<PublicProjectId> projectsReferencedInNewDashboard = extractProjectIdsFromDashboard(
				descriptor.getDescriptor());
		projectDashboardsMappingIndex.addProjectDashboardMappings(descriptor.getId(), projectsReferencedInNewDashboard);
	}

	/**
	 * Removes the given dashboard from the dashboard index and updates the mappings in the
	 * projectDashboardMappingIndex.
	 */
	public static void removeDashboardFromIndexes(UUID dashboardId, DashboardIndex dashboardIndex,
			ProjectDashboardsMappingIndex projectDashboardMappingIndex) throws StorageException {
		dashboardIndex.removeDashboard(dashboardId);
		projectDashboardMappingIndex.removeMappingsForDashboard(dashboardId);
	}
}
