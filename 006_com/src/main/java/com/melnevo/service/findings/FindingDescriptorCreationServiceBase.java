package com.melnevo.service.findings;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.service.AnalysisProfileUsageInfoWithProjects;
import com.melnevo.index.configuration.tools.ExternalAnalysisFindingsConfiguration;
import com.melnevo.index.upload.IExternalToolRule;
import com.melnevo.service.project.UpdateFindingsSchemaService;
import com.melnevo.service.project.analysis_profile.AnalysisProfileInfoService;
import com.melnevo.service.upload.ExternalReportUploadServiceBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service base for external tools to create finding descriptions in Melnevo. The parsed finding descriptions are
 * added to the given analysis profile.
 */
@ASolmeRioServiceParameterDoc(name = FindingDescriptorCreationServiceBase.ANALYSIS_PROFILE_PARAMETER, description = "The name " +
        "of the analysis profile to be updated.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The string 'success' if uploading worked.", description = "Uploads a report to Melnevo.")
public abstract class FindingDescriptorCreationServiceBase<R extends IExternalToolRule> extends SolmeRioServiceBase {

	/**
	 * Query parameter for the analysis profile to update.
	 */
	protected static final String ANALYSIS_PROFILE_PARAMETER = "analysis-profile";

	/**
	 * Checks run in order: POST only, then the profile parameter is required, then EDIT permission
	 * on that profile, and only then is anything written. IO, configuration and SolmeRio errors
	 * become internal errors. Service exceptions such as bad requests pass through unchanged.
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		try {
			query.checkMethod(new EHttpMethod[]{EHttpMethod.POST});
			query.requireParameter(ANALYSIS_PROFILE_PARAMETER);
			String analysisProfileName = query.getStringParameter(ANALYSIS_PROFILE_PARAMETER, null);

			getPermissions().checkBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES, analysisProfileName,
					EBasicPermission.EDIT);

			doProcess(query, analysisProfileName);
		} catch (IOException | ProjectConfigurationException | SolmeRioException e) {
			throw new InternalServiceException(e);
		}
		return createSuccessResult();
	}

	/**
	 * Order matters here. The profile is checked first, but the descriptions file and groups file
	 * are rewritten before the template lookup. So a later bad request leaves both files already
	 * updated. The profile is stored before the referencing projects are updated.
	 */
	private void doProcess(HttpQuery query, String analysisProfileName) throws IOException, ServiceException, ProjectConfigurationException, SolmeRioException {
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		AnalysisProfile analysisProfile = analysisProfileIndex.getValue(analysisProfileName);
		if (analysisProfile == null) {
			throw new BadRequestException("No such analysis profile: " + analysisProfileName);
		}

		List<R> rules = getRulesFromReports(query);
		Set<String> addedRuleIds = registerFindingDescriptions(rules);
		ExternalAnalysisGroup externalAnalysisGroup = createExternalAnalysisGroupIfNotExists(addedRuleIds);
		ConfigurationTemplate template = AnalysisProfileUtils.getTemplateForProfile(analysisProfile, getGlobalStorageSystem());
		String analysisGroupName = externalAnalysisGroup.getGroupName();
		AnalysisGroupDescriptor analysisGroupDescriptor =
				template.getAnalysisGroup(analysisGroupName);
		if (analysisGroupDescriptor == null) {
			throw new BadRequestException("Unknown analysis group " + analysisGroupName);
		}

		addRulesToAnalysisGroup(analysisProfile, analysisGroupName, analysisGroupDescriptor);

		analysisProfileIndex.setValue(analysisProfileName, analysisProfile);
		updateReferencingProjects(analysisProfileName, analysisProfileIndex);
	}

	/**
	 * Extract all {@link IExternalToolRule}s from all uploaded reports.
	 */
	private List<R> getRulesFromReports(HttpQuery query) throws InternalServiceException, BadRequestException {
		// Rules are keyed by whatever parseReport uses, so the same key in several reports ends up
		// as one rule. The returned list follows map order, not upload order.
		Map<String, R> rules = new HashMap<>();

		List<LazyMultiPartContent> reports = ExternalReportUploadServiceBase.extractReports(query);
		for (LazyMultiPartContent report : reports) {
			try {
				// A parse failure in any report aborts the whole upload before any file is
				// written.
				parseReport(report.asString(), rules);
			} catch (SolmeRioException e) {
				throw new InternalServiceException(e);
			}
		}
		return new ArrayList<>(rules.values());
	}

	/**
	 * Parse the single {@param reportContent} and add all parsed rules to {@param rules}.
	 */
	protected abstract void parseReport(String reportContent, Map<String, R> rules) throws SolmeRioException;

	/**
	 * Add the {@param rules} as finding descriptions to Melnevo. Return the ids of those rules that haven't been
	 * added before.
	 */
	private Set<String> registerFindingDescriptions(List<R> rules)
			throws IOException, SolmeRioException {
		// Existing descriptions are keyed by type id. If the file is missing or unreadable, every
		// uploaded rule counts as new. Entries not in this upload are kept when the file is
		// rewritten.
		Map<String, ExternalFindingsDescription> descriptions = new HashMap<>();
		File externalFindingsFile = ExternalAnalysisFindingsConfiguration.getExternalFindingDescriptionsFile(getTool());
		if (externalFindingsFile.canRead()) {
			for (ExternalFindingsDescription externalFindingsDescription : JsonUtils.deserializeFromJson(FileSystemUtils.readFileUTF8(externalFindingsFile), ExternalFindingsDescription[].class)) {
				descriptions.put(externalFindingsDescription.getTypeId(), externalFindingsDescription);
			}
		}

		// Get list of rules that are not already added
		Set<String> addedRuleIds = new HashSet<>();
		for (R rule : rules) {
			String ruleId = rule.getId();
			// Known rules are rewritten with the new text but not returned. For example, with A
			// stored and A, B uploaded, the result is {B} and the file holds A and B.
			if (!descriptions.containsKey(ruleId)) {
				addedRuleIds.add(ruleId);
			}
			// The rule id is appended to the short description, for example "Unused variable
			// (R12)". A null full description is stored as empty.
			ExternalFindingsDescription description = new ExternalFindingsDescription(ruleId,
					rule.getShortDescription() + " (" + ruleId + ")",
					StringUtils.emptyIfNull(rule.getFullDescription()),
					rule.getFindingEnablement());
			descriptions.put(ruleId, description);
		}

		FileSystemUtils.writeFile(
				ExternalAnalysisFindingsConfiguration.getExternalFindingDescriptionsFile(getTool()),
				JsonUtils.serializeToJSON(descriptions.values().toArray()));
		return addedRuleIds;
	}

	/**
	 * Sets the enablement of all {@link FindingDescriptor}s of the given analysis group descriptor as options of the
	 * analysis group in the analysis profile.
	 */
	private static void addRulesToAnalysisGroup(AnalysisProfile analysisProfile,
												String analysisGroupName,
												AnalysisGroupDescriptor analysisGroupDescriptor) throws ServiceException {
		AnalysisGroup analysisGroup = getOrCreateAnalysisGroup(analysisProfile, analysisGroupName);
		// Only finding descriptors whose option has no value yet are set, so values already in the
		// profile are kept.
		for (ConfigurationItemBase configItem : analysisGroupDescriptor.getConfigurationItems()) {
			// Only change a given options value if it was not already set manually
			if (configItem instanceof FindingDescriptor && analysisGroup.getOptionValue(configItem.getName()) == null) {
				analysisGroup.setOptionValue(configItem.getName(), ((FindingDescriptor) configItem).getEnablement().toString());
			}
		}
	}

	/**
	 * Returns the analysis group with the given name in a given analysis profile.
	 * If not present, it is created in the "Code Anomalies" quality indicator.
	 *
	 * @return the analysis group.
	 * @throws ServiceException if the group doesn't exist and if there is no "Code Anomalies" indicator able to hold a new group
	 */
	private static AnalysisGroup getOrCreateAnalysisGroup(
			AnalysisProfile analysisProfile, String analysisGroupName) throws ServiceException {
		// A missing group is created only under an indicator named exactly "Code Anomalies", using
		// the first match. Without one the request fails as a bad request.
		AnalysisGroup analysisGroup = AnalysisProfileUtils.getAnalysisGroup(analysisProfile, analysisGroupName);
		if (analysisGroup == null) {
			for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
				if (qualityIndicator.getName().equals("Code Anomalies")) {
					analysisGroup = new AnalysisGroup(analysisGroupName);
					qualityIndicator.addGroup(analysisGroup);
					return analysisGroup;
				}
			}
			throw new BadRequestException("Quality indicator for Code Anomalies not found");
		}
		return analysisGroup;
	}

	private void updateReferencingProjects(String analysisProfileName, AnalysisProfileIndex
			analysisProfileIndex) throws StorageException, ServiceException {
		ProjectIndex projectIndex = getGlobalStorageSystem()
				.openGlobalIndex(ProjectIndex.class, null);
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsByProfile =
				AnalysisProfileInfoService.getProjectsByProfile(projectIndex, getPermissions(), false, getServiceInfo()
						.getStorageLayer());
		// A profile that appears in no returned project usage needs no schema updates.
		if (!projectsByProfile.containsKey(analysisProfileName)) {
			return;
		}
		for (ProjectInfo project : projectsByProfile.get(analysisProfileName).getReferencedProjects()) {
			UpdateFindingsSchemaService.updateProject(project.getId(), analysisProfileIndex,
					getServiceInfo());
		}
	}

	/**
	 * Creates the external analysis group, extending the mapping of an existing one by the added rule ids.
	 */
	private ExternalAnalysisGroup createExternalAnalysisGroupIfNotExists(Set<String> addedRuleIds) throws IOException, SolmeRioException {
		// After writing, the groups file holds exactly one group named by getAnalysisGroupName().
		// Only the first stored group's mapping is carried over, and any others are dropped.
		File externalGroupsFile =
				ExternalAnalysisFindingsConfiguration.getExternalGroupsFile(getTool());

		List<ExternalAnalysisGroup> allGroups = new ArrayList<>();
		if (externalGroupsFile.canRead()) {
			String externalGroupsJson = FileSystemUtils.readFileUTF8(externalGroupsFile);
			allGroups = new ArrayList<>(Arrays.asList(JsonUtils.deserializeFromJson(externalGroupsJson,
					ExternalAnalysisGroup[].class)));
		}

		ExternalAnalysisGroup analysisGroup;
		// A readable file that contains an empty array also takes this branch.
		if (allGroups.isEmpty()) {
			// Create a new group if there is none yet
			analysisGroup = new ExternalAnalysisGroup(getAnalysisGroupName(), StringUtils.concat(addedRuleIds, "|"));
		} else {
			String previousMapping = allGroups.get(0).getMapping();
			String newMapping = previousMapping;
			// New ids are appended with "|". For example, "A|B" plus {C} becomes "A|B|C". Skipping
			// this when nothing is new avoids a trailing separator.
			if (!addedRuleIds.isEmpty()) {
				String addedMapping = StringUtils.concat(addedRuleIds, "|");
				newMapping = "".equals(newMapping) ? addedMapping : newMapping + "|" + addedMapping;
			}
			analysisGroup = new ExternalAnalysisGroup(getAnalysisGroupName(), newMapping);
			allGroups.clear();
		}
		allGroups.add(analysisGroup);
		FileSystemUtils.writeFile(
				ExternalAnalysisFindingsConfiguration.getExternalGroupsFile(getTool()),
				JsonUtils.serializeToJSON(allGroups.toArray()));
		return analysisGroup;
	}

	protected abstract EAnalysisTool getTool();

	protected abstract String getAnalysisGroupName();
}
