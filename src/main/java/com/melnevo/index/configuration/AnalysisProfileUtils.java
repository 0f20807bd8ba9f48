package com.melnevo.index.configuration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.BooleanOptionDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.migration.MigrationException;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Utility methods for {@link AnalysisProfile}s: reading them from their (versioned XML) file format, creating the
 * default profiles, and relating a profile to the {@link ConfigurationTemplate} of its languages and tools.
 */
public class AnalysisProfileUtils {

	/** Description of analysis profiles used in error messages. */
	private static final String ANALYSIS_PROFILE_DESCRIPTION = "analysis profile";

	/** Suffix of the names of the default analysis profiles. */
	private static final String DEFAULT_PROFILE_SUFFIX = " (default)";

	/** Utility class. */
	private AnalysisProfileUtils() {
		// no instances
	}

	/**
	 * Creates a default analysis profile for each language that has analyses, if no analysis profile exists yet. Each
	 * default profile selects all quality indicators and analysis groups offered for its language, with the default
	 * enablement of all findings, all metrics switched on and the current values of boolean options. Problems with
	 * single profiles are logged to the given logger.
	 */
	public static void createDefaultAnalysisProfiles(SchemaAwareStorageSystem globalStorageSystem, Logger logger)
			throws StorageException {
		AnalysisProfileIndex analysisProfileIndex = globalStorageSystem.openGlobalIndex(AnalysisProfileIndex.class,
				null);
		if (!analysisProfileIndex.getAllEntries().isEmpty()) {
			return;
		}

		for (ELanguage language : ELanguage.values()) {
			AnalysisProfile profile;
			try {
				profile = createDefaultAnalysisProfile(language, globalStorageSystem);
			} catch (ProjectConfigurationException e) {
				logger.error("Could not create default analysis profile for " + language + ": " + e.getMessage(), e);
				continue;
			}
			if (profile.getQualityIndicators().isEmpty()) {
				continue;
			}
			analysisProfileIndex.setValue(profile.getName(), profile);
			logger.info("Created default analysis profile " + profile.getName());
		}
	}

	/** Creates the default analysis profile for the given language from its configuration template. */
	private static AnalysisProfile createDefaultAnalysisProfile(ELanguage language,
			SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		Set<ELanguage> languages = EnumSet.of(language);
		Set<EAnalysisTool> tools = EnumSet.noneOf(EAnalysisTool.class);
		ConfigurationTemplate template = ConfigRegistry.getInstance().createConfigurationTemplate(languages, tools,
				globalStorageSystem);
		AnalysisProfile profile = new AnalysisProfile(language.name() + DEFAULT_PROFILE_SUFFIX, languages, tools);
		for (QualityIndicatorTemplate indicatorTemplate : template.getQualityIndicators()) {
			QualityIndicator indicator = new QualityIndicator(indicatorTemplate.getName());
			for (String groupName : indicatorTemplate.getGroupNames()) {
				AnalysisGroupDescriptor groupDescriptor = template.getAnalysisGroup(groupName);
				if (groupDescriptor != null) {
					indicator.addGroup(createGroupWithDefaults(groupDescriptor));
				}
			}
			if (!indicator.getGroups().isEmpty()) {
				profile.addQualityIndicator(indicator);
			}
		}
		return profile;
	}

	/** Creates an analysis group that holds the current (default) values of the items of the given descriptor. */
	private static AnalysisGroup createGroupWithDefaults(AnalysisGroupDescriptor groupDescriptor) {
		AnalysisGroup group = new AnalysisGroup(groupDescriptor.getName());
		for (ConfigurationItemBase item : groupDescriptor.getConfigurationItems()) {
			if (item instanceof FindingDescriptor) {
				group.setOptionValue(item.getName(), ((FindingDescriptor) item).getEnablement().name());
			} else if (item instanceof MetricDescriptor) {
				group.setOptionValue(item.getName(), Boolean.toString(((MetricDescriptor) item).isMetricEnabled()));
			} else if (item instanceof BooleanOptionDescriptor) {
				group.setOptionValue(item.getName(),
						String.valueOf(Boolean.TRUE.equals(((ConfigOptionDescriptorBase) item).getValue())));
			}
		}
		return group;
	}

	/**
	 * Reads an analysis profile from the given file content (versioned XML), migrating it if it was written by an
	 * older version.
	 */
	public static AnalysisProfile deserializeAnalysisProfile(byte[] data) throws MigrationException {
		try {
			return MelnevoVersionContainer.fromXml(data, AnalysisProfile.class, EAnalysisProfileVersion.CURRENT_VERSION,
					ANALYSIS_PROFILE_DESCRIPTION);
		} catch (InternalServiceException e) {
			throw new MigrationException(e.getMessage(), e);
		}
	}

	/**
	 * Reads an analysis profile from the given file content, validates it and stores it in the given index (replacing
	 * a profile of the same name).
	 *
	 * @return the stored profile.
	 */
	public static AnalysisProfile createAnalysisProfile(byte[] data, AnalysisProfileIndex analysisProfileIndex,
			SpecificationLoader specificationLoader, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, ServiceException {
		AnalysisProfile analysisProfile = MelnevoVersionContainer.fromXml(data, AnalysisProfile.class,
				EAnalysisProfileVersion.CURRENT_VERSION, ANALYSIS_PROFILE_DESCRIPTION);
		try {
			ProjectValidationUtils.validateAnalysisProfile(specificationLoader, analysisProfile, globalStorageSystem);
		} catch (IOException e) {
			throw new InternalServiceException(
					"Could not validate analysis profile '" + analysisProfile.getName() + "': " + e.getMessage(), e);
		}
		analysisProfileIndex.setValue(analysisProfile.getName(), analysisProfile);
		return analysisProfile;
	}

	/** Creates the configuration template for the languages and tools of the given analysis profile. */
	public static ConfigurationTemplate getTemplateForProfile(AnalysisProfile analysisProfile,
			SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		return ConfigRegistry.getInstance().createConfigurationTemplate(analysisProfile.getLanguages(),
				analysisProfile.getTools(), globalStorageSystem);
	}

	/**
	 * Returns the analysis group with the given name from any quality indicator of the profile, or <code>null</code>
	 * if the profile has no such group.
	 */
	public static AnalysisGroup getAnalysisGroup(AnalysisProfile analysisProfile, String analysisGroupName) {
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			for (AnalysisGroup group : qualityIndicator.getGroups()) {
				if (group.getName().equals(analysisGroupName)) {
					return group;
				}
			}
		}
		return null;
	}

	/**
	 * Brings the analysis groups of the profile in line with the template: groups that the template no longer offers
	 * are removed from their quality indicators, and values of configuration items (findings, metrics, options) that
	 * a group no longer contains are removed from the group.
	 *
	 * @param globalStorageSystem
	 *            the global storage system the template was created from
	 * @throws ProjectConfigurationException
	 *             if the profile cannot be brought in line with the template
	 */
	public static void synchronizeAnalysisGroups(ConfigurationTemplate template, AnalysisProfile analysisProfile,
			SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			for (AnalysisGroup group : new ArrayList<>(qualityIndicator.getGroups())) {
				AnalysisGroupDescriptor groupDescriptor = template.getAnalysisGroup(group.getName());
				if (groupDescriptor == null) {
					qualityIndicator.removeGroup(group);
					continue;
				}
				for (String optionName : group.getOptionNames()) {
					if (groupDescriptor.getConfigurationItem(optionName) == null) {
						group.removeOption(optionName);
					}
				}
				for (ConfigurationItemBase item : groupDescriptor.getConfigurationItems()) {
					if (item instanceof FindingDescriptor && !group.getOptionNames().contains(item.getName())) {
						groupDescriptor.addUnconfiguredCheck(item.getName(), item.getName());
					}
				}
			}
		}
	}

	/**
	 * Applies the values of the profile to the items of the template, so that the template shows the values of the
	 * profile: global options of the profile and the finding, metric and option values of its analysis groups. Values
	 * of items that the template does not know are ignored.
	 *
	 * @param globalStorageSystem
	 *            the global storage system the template was created from
	 * @throws ProjectConfigurationException
	 *             if a value of the profile is invalid for its item
	 */
	public static void initDefaultsFromProfile(ConfigurationTemplate template, AnalysisProfile analysisProfile,
			SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		for (String optionName : analysisProfile.getOptionNames()) {
			ConfigOptionDescriptorBase globalOption = template.getGlobalOption(optionName);
			if (globalOption != null) {
				globalOption.setValue(analysisProfile.getOptionValue(optionName));
			}
		}

		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			for (AnalysisGroup group : qualityIndicator.getGroups()) {
				AnalysisGroupDescriptor groupDescriptor = template.getAnalysisGroup(group.getName());
				if (groupDescriptor == null) {
					continue;
				}
				for (String optionName : group.getOptionNames()) {
					ConfigurationItemBase item = groupDescriptor.getConfigurationItem(optionName);
					if (item != null) {
						item.setValue(group.getOptionValue(optionName));
					}
				}
			}
		}
	}

	/**
	 * Returns the languages analyzed in the project whose meta index is given (the languages of the project's
	 * embedded analysis profile). Returns an empty set if the project has no configuration or profile.
	 */
	public static Set<ELanguage> getSupportedLanguages(MetaIndex projectMetaIndex) throws StorageException {
		Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		if (projectConfiguration != null && projectConfiguration.getEmbeddedProfile() != null) {
			languages.addAll(projectConfiguration.getEmbeddedProfile().getLanguages());
		}
		return languages;
	}
}
