package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationModifierBase;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Base class of analysis configurations: a part of the analysis of a project that provides
 * findings, metrics and options (fields annotated with {@link AConfigExposed}) and creates the
 * triggers that compute them.
 */
public abstract class AnalysisConfigurationBase {

	/** The options, by field name, in declaration order. */
	private final Map<String, ConfigOptionDescriptorBase> optionsByField = new LinkedHashMap<>();

	/** The names of the options hidden from users. */
	private final List<String> hiddenOptionNames = new ArrayList<>();

	/** The metrics provided. */
	private final List<MetricDescriptor> providedMetrics = new ArrayList<>();

	/** The findings provided. */
	private final List<FindingDescriptor> providedFindings = new ArrayList<>();

	/**
	 * Creates an option for every field of this object's class (and superclasses) annotated with
	 * {@link AConfigExposed}. Fields holding configuration items or groups are not options.
	 */
	protected void autoExpose() {
		List<Class<?>> hierarchy = new ArrayList<>();
		for (Class<?> type = getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			hierarchy.add(0, type);
		}
		for (Class<?> type : hierarchy) {
			for (Field field : type.getDeclaredFields()) {
				AConfigExposed exposed = field.getAnnotation(AConfigExposed.class);
				if (exposed == null || optionsByField.containsKey(field.getName())
						|| ConfigurationItemBase.class.isAssignableFrom(field.getType())
						|| AnalysisGroupDescriptor.class.isAssignableFrom(field.getType())) {
					continue;
				}
				optionsByField.put(field.getName(), ConfigOptionDescriptorBase.create(this, field, exposed));
			}
		}
	}

	/** Returns the option created for the field with the given name, or null. */
	protected ConfigOptionDescriptorBase getOptionForField(String fieldName) {
		return optionsByField.get(fieldName);
	}

	/** Hides the option with the given name from users; it can still be set. */
	protected void hideOption(String optionName) {
		hiddenOptionNames.add(optionName);
	}

	/** Returns the options shown to users. */
	public List<ConfigOptionDescriptorBase> getOptions() {
		List<ConfigOptionDescriptorBase> result = new ArrayList<>();
		for (ConfigOptionDescriptorBase option : optionsByField.values()) {
			if (!hiddenOptionNames.contains(option.getName())) {
				result.add(option);
			}
		}
		return result;
	}

	/** Returns the values of all options (hidden or not) by option name. */
	public Map<String, Object> getAllOptions() {
		Map<String, Object> values = new LinkedHashMap<>();
		optionsByField.values().forEach(option -> values.put(option.getName(), option.getValue()));
		return values;
	}

	/** Returns the option with the given name (hidden or not), or null. */
	public ConfigOptionDescriptorBase getOptionByName(String optionName) {
		for (ConfigOptionDescriptorBase option : optionsByField.values()) {
			if (option.getName().equals(optionName)) {
				return option;
			}
		}
		return null;
	}

	/** Adds a provided metric. */
	protected void addMetricDescriptor(MetricDescriptor metric) {
		metric.setOwner(this);
		providedMetrics.add(metric);
	}

	/** Adds a provided finding. */
	protected void addFindingDescriptor(FindingDescriptor finding) {
		finding.setOwner(this);
		providedFindings.add(finding);
	}

	/** Returns the provided metrics. */
	public List<MetricDescriptor> getProvidedMetrics() {
		return providedMetrics;
	}

	/** Returns the provided findings. */
	public List<FindingDescriptor> getProvidedFindings() {
		return providedFindings;
	}

	/**
	 * Initializes the configuration before the project is configured. Does nothing by default.
	 *
	 * @throws ProjectConfigurationException
	 *             if the configuration cannot be initialized
	 */
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// nothing to initialize by default
	}

	/** Registers the analysis groups and quality indicators offered for the given languages and tools. */
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// no groups by default
	}

	/**
	 * Configures the project: creates the triggers, indexes and schema entries of this analysis.
	 *
	 * @throws ProjectConfigurationException
	 *             if the configuration is invalid
	 */
	public abstract void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException;

	/**
	 * Applies options set for the given quality indicator to the project. Does nothing by default.
	 *
	 * @throws ProjectConfigurationException
	 *             if an option is invalid
	 */
	public void applyQualityIndicatorOptions(String qualityIndicatorName, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// no indicator options by default
	}

	/** Returns a modifier for the triggers of all analyses, or null (the default) if none. */
	public ProjectConfigurationModifierBase provideConfigurationModifier() {
		return null;
	}
}
