package org.solmerio.engine.index.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The analyses available for a set of languages and tools: the analysis configurations, the analysis
 * groups and quality indicators they register, and their options. An analysis profile selects from
 * it. Created by {@link ConfigRegistry#createConfigurationTemplate}.
 */
public class ConfigurationTemplate {

	/** The configurations, in registration order. */
	private final List<AnalysisConfigurationBase> configurations;

	/** The analysis groups by name. */
	private final Map<String, AnalysisGroupDescriptor> analysisGroups = new LinkedHashMap<>();

	/** The quality indicators by name. */
	private final Map<String, QualityIndicatorTemplate> qualityIndicators = new LinkedHashMap<>();

	/** The options that can be set per quality indicator, by name. */
	private final Map<String, ConfigOptionDescriptorBase> qualityIndicatorOptions = new LinkedHashMap<>();

	/**
	 * Constructor. Lets every configuration register its groups and quality indicators for the given
	 * languages and tools.
	 */
	/* package */ ConfigurationTemplate(List<AnalysisConfigurationBase> configurations, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		this.configurations = new ArrayList<>(configurations);
		for (AnalysisConfigurationBase configuration : this.configurations) {
			configuration.registerQualityIndicators(this, languages, tools);
		}
	}

	/** Registers an analysis group (replacing a group of the same name). */
	public void registerAnalysisGroup(AnalysisGroupDescriptor group) {
		analysisGroups.put(group.getName(), group);
	}

	/** Returns the analysis group with the given name, or null. */
	public AnalysisGroupDescriptor getAnalysisGroup(String name) {
		return analysisGroups.get(name);
	}

	/** Returns all analysis groups. */
	public Collection<AnalysisGroupDescriptor> getAnalysisGroups() {
		return analysisGroups.values();
	}

	/** Returns the quality indicator with the given name, creating it if needed. */
	public QualityIndicatorTemplate getOrCreateQualityIndicatorTemplate(String name) {
		return qualityIndicators.computeIfAbsent(name, QualityIndicatorTemplate::new);
	}

	/** Returns all quality indicators. */
	public Collection<QualityIndicatorTemplate> getQualityIndicators() {
		return qualityIndicators.values();
	}

	/** Registers an option that can be set per quality indicator. */
	public void registerQualityIndicatorOption(ConfigOptionDescriptorBase option) {
		qualityIndicatorOptions.put(option.getName(), option);
	}

	/** Returns the quality indicator option with the given name, or null. */
	public ConfigOptionDescriptorBase getQualityIndicatorOption(String name) {
		return qualityIndicatorOptions.get(name);
	}

	/** Returns the option of any configuration with the given name, or null. */
	public ConfigOptionDescriptorBase getGlobalOption(String name) {
		for (AnalysisConfigurationBase configuration : configurations) {
			ConfigOptionDescriptorBase option = configuration.getOptionByName(name);
			if (option != null) {
				return option;
			}
		}
		return null;
	}

	/** Returns the given configurations in the order they were registered. */
	public List<AnalysisConfigurationBase> getExecutedConfigurations(Set<AnalysisConfigurationBase> selected) {
		List<AnalysisConfigurationBase> result = new ArrayList<>();
		for (AnalysisConfigurationBase configuration : configurations) {
			if (selected.contains(configuration)) {
				result.add(configuration);
			}
		}
		return result;
	}
}
