package com.melnevo.index.findings.calculation;

import com.melnevo.index.configuration.AnalysisProfileUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.analyses.AnalysisProfileConfigurationUtils;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.FindingsSummaryGroupInfo;
import org.solmerio.engine.index.shared.FindingsSummaryTypeIdInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Creates a {@link FindingsSummaryCategoryInfo} list of all findings, split by their quality indicator, group name and
 * type id.
 * 
 * If configured, this also adds {@link FindingsSummaryCategoryInfo} objects of configured categories, names and groups
 * without findings to the result list. Thereby, a good enough quality in a specific category can be reported to the
 * user.
 */
public class FindingsSummaryCalculator {
	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Collects the counts for each category-group combination. The assessment per group is also handled by the counter.
	 */
	private final TwoDimHashMap<String, String, CounterSet<ETrafficLightColor>> findingGroupCounts = new TwoDimHashMap<>();
	/**
	 * Collects the counts for each category-group-type combination, keyed by {@link #typeIdKey(String, String)} and
	 * type id. The assessment per type is also handled by the counter.
	 */
	private final TwoDimHashMap<String, String, CounterSet<ETrafficLightColor>> findingTypeIdCounts = new TwoDimHashMap<>();

	/**
	 * Creates a {@link FindingsSummaryCategoryInfo} list of all findings.
	 * 
	 * @param findings
	 *            All findings the list should be created for.
	 * @param reportCategoriesWithoutFindings
	 *            If true, this adds the configured {@link FindingsSummaryCategoryInfo} objects without findings.
	 * @param serviceInfo
	 *            The service info from which the console parameter for the findings calculation are taken.
	 */
	public static List<FindingsSummaryCategoryInfo> createFindingsSummary(List<TrackedFinding> findings,
			boolean reportCategoriesWithoutFindings, ISolmeRioServiceInfo serviceInfo) throws StorageException {
		return createFindingsSummary(findings, reportCategoriesWithoutFindings,
				new FindingsCalculationInfo(serviceInfo));
	}

	/**
	 * Creates a {@link FindingsSummaryCategoryInfo} list of all findings.
	 * 
	 * @param findings
	 *            All findings the list should be created for.
	 * @param reportCategoriesWithoutFindings
	 *            If true, this adds the configured {@link FindingsSummaryCategoryInfo} objects without findings.
	 * @param calculationInfo
	 *            The {@link FindingsCalculationInfo} Container which contains console parameter for the findings
	 *            calculation.
	 */
	public static List<FindingsSummaryCategoryInfo> createFindingsSummary(List<TrackedFinding> findings,
			boolean reportCategoriesWithoutFindings, FindingsCalculationInfo calculationInfo) throws StorageException {

		// A fresh instance per call is needed because the counters are instance state; reusing one
		// would add counts from earlier calls.
		FindingsSummaryCalculator calculator = new FindingsSummaryCalculator();

		for (TrackedFinding finding : findings) {
			calculator.computeFindingCounts(finding);
		}

		// Runs after all findings are counted. Configured groups get an entry only where none
		// exists, so counts from real findings are kept and only missing groups appear with total
		// 0.
		if (reportCategoriesWithoutFindings) {
			calculator.addAdditionalConfiguredQualityIndicators(calculationInfo);
		}

		return calculator.createFindingsSummaryList();
	}

	/**
	 * Computes the finding counts for the given {@link TrackedFinding}. This creates additional data structure entries
	 * if necessary (in case no group or type was found before), already works the assessment of the finding type and
	 * updates the internal count values for the finding group and finding type id, as well as the total count per
	 * finding group.
	 */
	private void computeFindingCounts(TrackedFinding finding) {
		String category = finding.getCategoryName();
		String group = finding.getGroupName();
		String typeId = finding.getTypeId();

		// Counters are created on the first finding for a category/group pair, so only pairs that
		// occur, or are added as configured groups, reach the summary.
		if (!findingGroupCounts.containsKey(category, group)) {
			findingGroupCounts.putValue(category, group, new CounterSet<>());
		}

		// Type-id counts are keyed by category and group, so findings A/G/t1 and B/G/t1 are
		// counted separately under A and under B.
		String typeIdKey = typeIdKey(category, group);
		if (!findingTypeIdCounts.containsKey(typeIdKey, typeId)) {
			findingTypeIdCounts.putValue(typeIdKey, typeId, new CounterSet<>());
		}

		CounterSet<ETrafficLightColor> groupCount = findingGroupCounts.getValue(category, group);
		CounterSet<ETrafficLightColor> typeIdCount = findingTypeIdCounts.getValue(typeIdKey, typeId);

		ETrafficLightColor assessment = finding.getAssessment();
		// Assessments other than RED and YELLOW are only logged. They are still counted, so they
		// raise the totals but never the red count.
		if (assessment != ETrafficLightColor.RED && assessment != ETrafficLightColor.YELLOW) {
			LOGGER.error("Found invalid assessment '" + assessment + "', only YELLOW and RED are supported.");
		}

		// Each finding is counted once for its group and once for its type id, so a group's total
		// equals the sum over its type ids.
		groupCount.inc(assessment);
		typeIdCount.inc(assessment);
	}

	/** Returns the key of the type-id counts for the given category and group. */
	private static String typeIdKey(String category, String group) {
		return category.length() + ":" + category + group;
	}

	/**
	 * Adds the configured Quality Indicators to the Findings Summary.
	 * 
	 * This adds the configured {@link FindingsSummaryGroupInfo} objects without any children. This allows Aggregaation
	 * calculations in the frontend without adding 0 counts later in the {@link FindingsSummaryCategoryInfo}.
	 */
	private void addAdditionalConfiguredQualityIndicators(FindingsCalculationInfo calculationInfo)
			throws StorageException {
		String projectName = calculationInfo.getProjectName();
		StorageLayer storageLayer = calculationInfo.getStorageLayer();
		try {
			AnalysisProfileIndex analysisProfileIndex = IndexUtils.openAnalysisProfileIndex(storageLayer);
			ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectName,
					storageLayer);
			// The profile is looked up by the name stored in the project configuration. Its
			// template decides below which configured groups can be reported.
			AnalysisProfile analysisProfile = analysisProfileIndex.getValue(projectConfiguration.getAnalysisProfileName());
			ConfigurationTemplate configurationTemplate = AnalysisProfileUtils.getTemplateForProfile(analysisProfile,
					storageLayer.openGlobalStorageSystem());
			List<QualityIndicator> qualityIndicators = AnalysisProfileConfigurationUtils
					.getConfiguredQualityIndicators(storageLayer, ProjectConfigurationUtils
							.getAnalysisProfileNameForProject(projectName, storageLayer));
			populateConfiguredQualityIndicatorToFindingsSummary(qualityIndicators, configurationTemplate);
		} catch (ProjectConfigurationException e) {
			// Configuration errors are wrapped so callers only need to handle StorageException.
			throw new StorageException(e);
		}
	}

	/** Adds the Configured quality indicators and corresponding groups to the Findings Summary. */
	private void populateConfiguredQualityIndicatorToFindingsSummary(Collection<QualityIndicator> qualityIndicators,
			ConfigurationTemplate configurationTemplate) {
		for (QualityIndicator qualityIndicator : qualityIndicators) {
			String category = qualityIndicator.getName();
			UnmodifiableList<AnalysisGroup> groups = qualityIndicator.getGroups();
			for (AnalysisGroup analysisGroup : groups) {
				String group = analysisGroup.getName();
				// Groups whose template descriptor declares no FindingDescriptor are left out of
				// the summary entirely.
				if (!hasFindingDescriptor(configurationTemplate.getAnalysisGroup(group))) {
					continue;
				}
				// Keeps counters that were already filled from findings.
				if (!findingGroupCounts.containsKey(category, group)) {
					findingGroupCounts.putValue(category, group, new CounterSet<>());
				}
			}
		}
	}

	/** Checks if the given {@link AnalysisGroupDescriptor} has a Finding Descriptor. */
	private static boolean hasFindingDescriptor(AnalysisGroupDescriptor analysisGroupDescriptor) {
		// Returns on the first FindingDescriptor. An empty item list yields false.
		List<ConfigurationItemBase> configurationItems = analysisGroupDescriptor.getConfigurationItems();
		for (ConfigurationItemBase configurationItemBase : configurationItems) {
			if (configurationItemBase instanceof FindingDescriptor) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates a Findings Summary list based on the finding counts. The result list contains the list of
	 * {@link FindingsSummaryCategoryInfo} :
	 * 
	 * <pre>
	 * [
	 * 	{
	 * 		"category": "Quality controlCategory",
	 * 		"groups": [
	 * 			{
	 * 				"group": "groupName1",
	 * 				"total": 4,
	 * 				"red": 2,
	 * 				"typeIds": [
	 * 					{
	 * 						"typId": "typeId1",
	 * 						"total": 2,
	 * 						"red": 1
	 * 					},
	 *                  {
	 * 						"typId": "typeId2",
	 * 						"total": 2,
	 * 						"red": 1
	 * 					}
	 * 				]
	 * 			},
	 * 			{
	 * 				"group": "groupName2",
	 * 				"total": 2,
	 * 				"red": 1,
	 * 				"typeIds": [
	 * 					{
	 * 						"typId": "typeId1",
	 * 						"total": 1,
	 * 						"red": 1
	 * 					},
	 *                  {
	 * 						"typId": "typeId2",
	 * 						"total": 1,
	 * 						"red": 0
	 * 					}
	 * 				]
	 * 			}
	 * 		]
	 * 	},
	 *  ...
	 * ]
	 * </pre>
	 */
	private List<FindingsSummaryCategoryInfo> createFindingsSummaryList() {
		List<FindingsSummaryCategoryInfo> result = new ArrayList<>();

		// Categories, groups and type ids are sorted so the output order does not depend on hash
		// order.
		for (String categoryName : CollectionUtils.sort(findingGroupCounts.getFirstKeys())) {
			FindingsSummaryCategoryInfo categoryInfo = new FindingsSummaryCategoryInfo(categoryName);

			for (String group : CollectionUtils.sort(findingGroupCounts.getSecondKeys(categoryName))) {
				CounterSet<ETrafficLightColor> detailedCounter = findingGroupCounts.getValue(categoryName, group);
				// Only total and red are reported. With just RED and YELLOW counted, yellow is
				// total minus red: total 4 with red 2 means 2 yellow.
				FindingsSummaryGroupInfo groupInfo = new FindingsSummaryGroupInfo(group, detailedCounter.getTotal(),
						detailedCounter.getValue(ETrafficLightColor.RED));

				// Type ids come from the findings with this category and group name.
				String typeIdKey = typeIdKey(categoryName, group);
				for (String typeId : CollectionUtils.sort(findingTypeIdCounts.getSecondKeys(typeIdKey))) {
					CounterSet<ETrafficLightColor> detailedTypesCounter =
							findingTypeIdCounts.getValue(typeIdKey, typeId);
					FindingsSummaryTypeIdInfo typeIdInfo = new FindingsSummaryTypeIdInfo(typeId,
							detailedTypesCounter.getTotal(), detailedTypesCounter.getValue(ETrafficLightColor.RED));
					groupInfo.addTypeIdInfo(typeIdInfo);
				}
				categoryInfo.addGroupInfo(groupInfo);
			}

			result.add(categoryInfo);
		}

		// No findings and no configured categories give an empty list.
		return result;
	}
}
