package com.melnevo.index.configuration;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;

/**
 * Base class of the configurations of an external analysis tool: the tool's findings are registered in analysis
 * groups, offered under one quality indicator when the tool is selected, and added to the findings schema of a
 * project under the tool's category unless they are switched off.
 */
public abstract class ToolConfigurationBase extends AnalysisConfigurationBase {

	/** The tool whose results this configuration describes. */
	private final EAnalysisTool tool;

	/** The findings category of the tool's findings. */
	private final String categoryName;

	/** The quality indicator under which the groups are offered. */
	private final String qualityIndicatorName;

	/** The analysis groups by name, in creation order. */
	private final Map<String, AnalysisGroupDescriptor> groups = new LinkedHashMap<>();

	/** The registered findings by the key (finding type name) under which they appear in the schema. */
	private final Map<String, FindingDescriptor> findingsByKey = new LinkedHashMap<>();

	/**
	 * Constructor.
	 *
	 * @param qualityIndicatorName
	 *            the quality indicator under which the groups are offered; if null, the category name is used
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, String qualityIndicatorName) {
		this.tool = tool;
		this.categoryName = categoryName;
		if (qualityIndicatorName == null) {
			this.qualityIndicatorName = categoryName;
		} else {
			this.qualityIndicatorName = qualityIndicatorName;
		}
	}

	/** Returns the analysis group of the given name, creating it on first use. */
	protected AnalysisGroupDescriptor getGroup(String groupName) {
		return groups.computeIfAbsent(groupName, AnalysisGroupDescriptor::new);
	}

	/**
	 * Registers a finding of the tool: it becomes a provided finding of this configuration, an item of the given
	 * group, and appears in the findings schema under the given key.
	 */
	protected void registerFinding(FindingDescriptor finding, AnalysisGroupDescriptor group, String key) {
		addFindingDescriptor(finding);
		group.add(finding);
		findingsByKey.put(key, finding);
	}

	/** Registers the groups under the quality indicator if the tool is among the selected tools. */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		if (!tools.contains(tool)) {
			return;
		}
		for (AnalysisGroupDescriptor group : groups.values()) {
			template.registerAnalysisGroup(group);
			template.getOrCreateQualityIndicatorTemplate(qualityIndicatorName).addGroup(group);
		}
	}

	/** Adds every registered finding that is not switched off to the findings schema under the tool's category. */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		for (Map.Entry<String, FindingDescriptor> entry : findingsByKey.entrySet()) {
			if (entry.getValue().getEnablement() != EFindingEnablement.OFF) {
				proxy.addFindingsSchemaEntry(categoryName, entry.getKey(), entry.getValue());
			}
		}
	}
}
