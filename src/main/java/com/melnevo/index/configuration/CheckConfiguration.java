package com.melnevo.index.configuration;

import com.melnevo.index.check.CheckPhaseProcessor;
import com.melnevo.index.check.CheckProcessor;

import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Configuration of the code checks run by the {@link CheckProcessor}: each registered check provides the finding of
 * its name, offered in the analysis group and quality indicator of its group name for the languages it supports.
 * The checks whose findings are switched on run with their default options, after the {@link CheckPhaseProcessor}
 * has run the extraction phases that they declare.
 */
public class CheckConfiguration extends AnalysisConfigurationBase {

	/** The checks by the finding each provides. */
	private final Map<FindingDescriptor, CheckInfo> checksByFinding = new LinkedHashMap<>();

	/** Constructor. */
	public CheckConfiguration() {
		for (CheckInfo check : CheckRegistry.getInstance().getChecks()) {
			FindingDescriptor finding = new FindingDescriptor(check.getName(), EAnalysisTool.MELNEVO,
					check.getSupportedLanguages(), check.getDefaultEnablement(), check.getDescription());
			addFindingDescriptor(finding);
			checksByFinding.put(finding, check);
		}
	}

	/** Offers the checks of the given languages in the groups and quality indicators of their group names. */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		Map<String, AnalysisGroupDescriptor> groups = new LinkedHashMap<>();
		checksByFinding.forEach((finding, check) -> {
			if (!Collections.disjoint(check.getSupportedLanguages(), languages)) {
				groups.computeIfAbsent(check.getGroupName(), AnalysisGroupDescriptor::new).add(finding);
			}
		});
		for (AnalysisGroupDescriptor group : groups.values()) {
			template.registerAnalysisGroup(group);
			template.getOrCreateQualityIndicatorTemplate(group.getName()).addGroup(group);
		}
	}

	/**
	 * Adds the switched-on checks' findings to the findings schema and creates the trigger running them and, if they
	 * declare extraction phases, the trigger running these.
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		List<String> enabledChecks = new ArrayList<>();
		boolean phases = false;
		for (Map.Entry<FindingDescriptor, CheckInfo> entry : checksByFinding.entrySet()) {
			if (entry.getKey().getEnablement() != EFindingEnablement.OFF) {
				CheckInfo check = entry.getValue();
				proxy.addFindingsSchemaEntry(check.getGroupName(), check.getName(), entry.getKey());
				enabledChecks.add(check.getId());
				phases |= !check.getPhases().isEmpty();
			}
		}
		if (enabledChecks.isEmpty()) {
			return;
		}
		if (phases) {
			TriggerBuilder phaseTrigger = new TriggerBuilder(CheckPhaseProcessor.class,
					ETriggerConcurrency.OUTPUT_ISOLATED);
			phaseTrigger.addBlockParameters(CheckProcessor.ENABLED_CHECKS_PARAMETER, enabledChecks);
			proxy.createTrigger(phaseTrigger);
		}
		TriggerBuilder trigger = new TriggerBuilder(CheckProcessor.class, ETriggerConcurrency.PARALLEL);
		trigger.addBlockParameters(CheckProcessor.ENABLED_CHECKS_PARAMETER, enabledChecks);
		trigger.addBlockParameter(CheckProcessor.OPTIONS_PARAMETER, "");
		proxy.createTrigger(trigger);
	}
}
