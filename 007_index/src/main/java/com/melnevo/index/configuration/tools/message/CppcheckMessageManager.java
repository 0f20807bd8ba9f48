package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.Rule;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Singleton message manager lazily loading the Cppcheck rule descriptions.
 */
public class CppcheckMessageManager extends RuleBasedMessageManagerBase {

	/** Singleton instance. */
	private static CppcheckMessageManager instance;

	/** Relative path of JSON file holding Cppcheck rules. */
	private static final String CPPCHECK_RULES_JSON_FILE = "cppcheck/cppcheck-rules.json";

	/** Finding category. */
	private static final String CATEGORY_NAME = "Cppcheck";

	/**
	 * Creates the message manager.
	 * 
	 * @throws ProjectConfigurationException
	 *             if reading the rules failed
	 */
	private CppcheckMessageManager() throws ProjectConfigurationException {
		this(CPPCHECK_RULES_JSON_FILE);
	}

	/**
	 * Creates the message manager.
	 * 
	 * @param rulesJsonFile
	 *            relative path of the JSON file holding the rules
	 * 
	 * @throws ProjectConfigurationException
	 *             if reading the rules failed
	 */
	private CppcheckMessageManager(String rulesJsonFile) throws ProjectConfigurationException {
		super(CATEGORY_NAME, rulesJsonFile);
	}

	/**
	 * @return the {@link CppcheckMessageManager} singleton instance
	 */
	public static synchronized CppcheckMessageManager getInstance() throws ProjectConfigurationException {
		if (instance == null) {
			// Only the default rules file is cached here. Other rule sets get their own instances
			// outside the singleton.
			instance = new CppcheckMessageManager();
		}
		return instance;
	}

	/**
	 * Creates a message manager using the Cppcheck rules of Melnevo 7.3.
	 */
	public static CppcheckMessageManager createMelnevo73MessageManager() throws ProjectConfigurationException {
		// Not cached: every call builds a new manager and loads this rules file again.
		return new CppcheckMessageManager("cppcheck/cppcheck-rules-7.3.json");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getFindingsGroupNameFor(Rule rule) {
		// The group name is the bare rule id, so every rule forms its own findings group.
		return rule.id;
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
		// The rule's severity text is matched against the EFindingEnablement constant names
		// regardless of letter case.
		return EnumUtils.valueOfIgnoreCase(EFindingEnablement.class, rule.severity);
	}

	/** {@inheritDoc} */
	@Override
	public String getDescription(String ruleId) {
		// Always throws. Callers must get Cppcheck descriptions through CheckDescriptionLoader
		// instead of this manager.
		throw new UnsupportedOperationException("Cppcheck descriptions should be loaded via CheckDescriptionLoader");
	}

}
