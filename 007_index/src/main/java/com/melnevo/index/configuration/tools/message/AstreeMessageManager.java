package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.Rule;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/**
 * Singleton message manager lazily loading the Astree rule descriptions.
 */
public class AstreeMessageManager extends RuleBasedMessageManagerBase {

	/** Description assigned to every Astree rule. */
	private static final String ASTREE_GENERIC_DESCRIPTION = "No detailed descriptions available for Absint Astrée checks (called alarms in Astrée)";

	/** Relative path of JSON file holding Astree rules. */
	private static final String ASTREE_RULES_JSON_FILE = "astree/rules.json";

	/** Finding category. */
	private static final String CATEGORY_NAME = "Astree";

	/** Singleton instance. */
	private static AstreeMessageManager instance;

	/**
	 * Creates the message manager.
	 * 
	 * @throws ProjectConfigurationException
	 *             if reading the rules failed
	 */
	public AstreeMessageManager() throws ProjectConfigurationException {
		super(CATEGORY_NAME, ASTREE_RULES_JSON_FILE);

		// Runs after super has loaded the rules and overwrites every rule's description with the
		// same generic text, whatever the rules file held.
		for (Rule rule : getRules()) {
			rule.description = ASTREE_GENERIC_DESCRIPTION;
		}

	}

	/**
	 * @return the {@link AstreeMessageManager} singleton instance
	 */
	public static synchronized AstreeMessageManager getInstance() throws ProjectConfigurationException {
		// Lazy creation under the class lock. If the constructor throws, instance stays null, so
		// the next call tries again.
		if (instance == null) {
			instance = new AstreeMessageManager();
		}
		return instance;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getFindingsGroupNameFor(Rule rule) {
		// For example, message "Division by zero" with id "A1" gives "Division by zero (A1)".
		return rule.message + " (" + rule.id + ")";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAnalysisGroupNameFor(Rule rule) {
		return rule.category;
	}

	/** {@inheritDoc} */
	@Override
	public EFindingEnablement getFindingEnablementFor(Rule rule) {
		// A category containing "error" in any letter case yields RED. Every other category yields
		// YELLOW.
		if (rule.category.toLowerCase().contains("error")) {
			return EFindingEnablement.RED;
		}
		return EFindingEnablement.YELLOW;
	}

}
