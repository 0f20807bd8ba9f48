/*
 * Collects the names of quality indicators and analysis groups that have at least one finding not
 * switched off, across the analysis profiles used by all projects. process gathers each project's
 * profile name into a set and loads those profiles in one index call. For each profile,
 * addIndicatorsAndGroups builds a configuration template with the profile's defaults applied, then
 * uses hasEnabledFinding to decide which groups and indicators count. Both name sets are shared
 * across all profiles and returned together as an IndicatorsAndGroups JSON object.
 */
package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Service for getting all the names of quality indicators and analysis groups
 * from all projects.
 */
@ASolmeRioService(id = "global-indicators-and-groups", scopes = {ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "Returns the available quality indicator and analysis group names from all configured projects.")
public class GlobalIndicatorsAndGroupsService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// These sets merge names from every profile, so an indicator or group that several
		// profiles contain is reported once.
		Set<String> existingQualityIndicators = new HashSet<>();
		Set<String> configuredAnalysisGroups = new HashSet<>();

		ProjectIndex projectIndex = IndexUtils.openProjectIndex(getServiceInfo().getStorageLayer());

		// Collect all unique profile names
		Set<String> usedProfiles = new HashSet<>();
		// Several projects may use the same profile; collecting the names into a set means each
		// profile is loaded and processed once.
		for (String projectId : projectIndex.getAllKeys()) {
			usedProfiles.add(ProjectConfigurationUtils.getAnalysisProfileNameForProject(projectId,
					getServiceInfo().getStorageLayer()));
		}

		// Bundle the profile index queries
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		// All used profiles are fetched in a single getValues call rather than with one lookup per
		// project.
		List<AnalysisProfile> analysisProfiles = analysisProfileIndex
				.getValues(new ArrayList<>(usedProfiles), true);

		for (AnalysisProfile analysisProfile : analysisProfiles) {
			try {
				addIndicatorsAndGroups(
						existingQualityIndicators,
						configuredAnalysisGroups,
						analysisProfile,
						getGlobalStorageSystem());
			} catch (ProjectConfigurationException e) {
				// A profile whose template cannot be built aborts the whole request with an
				// internal error instead of being skipped.
				throw new InternalServiceException(e);
			}
		}

		return serializeObjectToHttp(new IndicatorsAndGroups(existingQualityIndicators, configuredAnalysisGroups),
				query);
	}

	private static void addIndicatorsAndGroups(Set<String> qualityIndicators, Set<String> analysisGroups,
											   AnalysisProfile profile, SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		// The template comes from the profile's languages and tools, and initDefaultsFromProfile
		// is applied before the loop, so the enablement checked below is read after the profile's
		// defaults are set.
		ConfigurationTemplate template = ConfigRegistry.getInstance().createConfigurationTemplate(profile.getLanguages(), profile.getTools(), globalStorageSystem);
		AnalysisProfileUtils.initDefaultsFromProfile(template, profile, globalStorageSystem);

		for (QualityIndicatorTemplate qualityIndicator : template.getQualityIndicators()) {

			// An indicator is added only if one of its groups qualifies. For example, an indicator
			// with group A, whose findings are all OFF, and group B, with one enabled finding,
			// adds B and the indicator but not A.
			boolean hasGroupWithFinding = false;

			for (String analysisGroupName : qualityIndicator.getGroupNames()) {
				if (hasEnabledFinding(template.getAnalysisGroup(analysisGroupName))) {
					analysisGroups.add(analysisGroupName);
					hasGroupWithFinding = true;
				}
			}

			if (hasGroupWithFinding) {
				qualityIndicators.add(qualityIndicator.getName());
			}
		}
	}

	// Returns true at the first FindingDescriptor whose enablement is anything other than OFF.
	// Other configuration items are ignored, and a group with no items returns false.
	private static boolean hasEnabledFinding(AnalysisGroupDescriptor group) {
		for (ConfigurationItemBase configItem : group.getConfigurationItems()) {
			if (configItem instanceof FindingDescriptor &&
					((FindingDescriptor) configItem).getEnablement() != EFindingEnablement.OFF) {
				return true;
			}
		}
		return false;
	}

	// Response payload: Jackson writes the two sets under the property names declared below, and
	// the JsonCreator constructor reads them back under the same names.
	@ExportToJavaScript
	public static class IndicatorsAndGroups {

		private static final String QUALITY_INDICATORS_PROPERTY = "qualityIndicators";
		private static final String ANALYSIS_GROUPS_PROPERTY = "analysisGroups";

		@JsonProperty(QUALITY_INDICATORS_PROPERTY)
		private final Set<String> qualityIndicators;

		@JsonProperty(ANALYSIS_GROUPS_PROPERTY)
		private final Set<String> analysisGroups;

		@JsonCreator
		public IndicatorsAndGroups(@JsonProperty(QUALITY_INDICATORS_PROPERTY) Set<String> qualityIndicators,
								   @JsonProperty(ANALYSIS_GROUPS_PROPERTY) Set<String> analysisGroups) {
			this.qualityIndicators = qualityIndicators;
			this.analysisGroups = analysisGroups;
		}

		public Set<String> getQualityIndicators() {
			return qualityIndicators;
		}

		public Set<String> getAnalysisGroups() {
			return analysisGroups;
		}
	}
}
