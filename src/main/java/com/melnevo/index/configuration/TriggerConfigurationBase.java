package com.melnevo.index.configuration;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;

/**
 * Base class of the configurations of an analysis that its triggers run: the analysis is offered as the item of its
 * own group, under the quality indicator of the same name, to profiles with one of its languages (with any language if
 * it names none) or with its tool; a project whose profile switches the item on gets the triggers.
 */
public abstract class TriggerConfigurationBase extends AnalysisConfigurationBase {

	/** The group offering the analysis. */
	private final AnalysisGroupDescriptor group;

	/** The item switching the analysis on. */
	private final MetricDescriptor item;

	/** The languages the analysis works on; empty for all. */
	private final Set<ELanguage> languages;

	/** The tool the analysis needs; null if it needs none. */
	private final EAnalysisTool tool;

	/** Constructor. */
	protected TriggerConfigurationBase(String name, String description, Set<ELanguage> languages, EAnalysisTool tool) {
		this.group = new AnalysisGroupDescriptor(name);
		this.item = new MetricDescriptor(name, description);
		this.languages = languages;
		this.tool = tool;
		addMetricDescriptor(item);
		group.add(item);
	}

	/** Offers the group to profiles with one of the languages and the tool. */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> profileLanguages,
			Set<EAnalysisTool> tools) {
		if ((languages.isEmpty() || !Collections.disjoint(languages, profileLanguages))
				&& (tool == null || tools.contains(tool))) {
			template.registerAnalysisGroup(group);
			template.getOrCreateQualityIndicatorTemplate(group.getName()).addGroup(group);
		}
	}

	/** Creates the triggers if the analysis is switched on. */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		if (item.isMetricEnabled()) {
			for (TriggerBuilder trigger : createTriggers()) {
				proxy.createTrigger(trigger);
			}
		}
	}

	/** Returns the triggers running the analysis. */
	protected abstract TriggerBuilder[] createTriggers();
}
