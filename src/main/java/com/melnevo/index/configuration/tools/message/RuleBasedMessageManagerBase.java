package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.Rule;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;

/**
 * Base class of message managers of external analysis tools whose checks are described by {@link Rule}s. The rules
 * are read from a JSON file (an array of rules) on the class path, relative to this class's package. Subclasses
 * decide how the findings of a rule are grouped and assessed.
 */
public abstract class RuleBasedMessageManagerBase {

	/** The finding category of the tool's findings. */
	private final String findingCategoryName;

	/** The rules by id, in the order of the rules file. */
	private final Map<String, Rule> rulesById = new LinkedHashMap<>();

	/**
	 * Creates the message manager and reads the rules.
	 *
	 * @param findingCategoryName
	 *            the finding category of the tool's findings
	 * @param rulesJsonFile
	 *            path of the JSON file holding the rules, relative to this class's package
	 * @throws ProjectConfigurationException
	 *             if the rules file can't be read
	 */
	protected RuleBasedMessageManagerBase(String findingCategoryName, String rulesJsonFile)
			throws ProjectConfigurationException {
		this.findingCategoryName = findingCategoryName;
		Rule[] rules;
		try {
			rules = JsonUtils.deserializeFromJson(Resource.of(RuleBasedMessageManagerBase.class, rulesJsonFile)
					.getContent(), Rule[].class);
		} catch (ResourceException | JsonSerializationException e) {
			throw new ProjectConfigurationException("Could not read rules from " + rulesJsonFile + ": "
					+ e.getMessage(), e);
		}
		if (rules == null) {
			throw new ProjectConfigurationException("No rules found in " + rulesJsonFile);
		}
		for (Rule rule : rules) {
			rulesById.put(rule.id, rule);
		}
	}

	/** Returns the finding category of the tool's findings. */
	public String getFindingCategoryName() {
		return findingCategoryName;
	}

	/** Returns all rules, in the order of the rules file. */
	public Collection<Rule> getRules() {
		return Collections.unmodifiableCollection(rulesById.values());
	}

	/**
	 * Returns the findings group of the rule with the given id. For an unknown id, the id itself is used as group
	 * name.
	 */
	public String getFindingsGroupNameFor(String ruleId) {
		Rule rule = rulesById.get(ruleId);
		if (rule == null) {
			return ruleId;
		}
		return getFindingsGroupNameFor(rule);
	}

	/** Returns the description of the rule with the given id, or {@code null} for an unknown id. */
	public String getDescription(String ruleId) {
		Rule rule = rulesById.get(ruleId);
		if (rule == null) {
			return null;
		}
		return rule.description;
	}

	/** Returns the name of the findings group of the findings of the rule. */
	public abstract String getFindingsGroupNameFor(Rule rule);

	/** Returns the name of the analysis group the rule belongs to. */
	public abstract String getAnalysisGroupNameFor(Rule rule);

	/** Returns the default enablement (assessment) of the findings of the rule. */
	public abstract EFindingEnablement getFindingEnablementFor(Rule rule);
}
