package org.solmerio.engine.index.configuration.model;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

/**
 * A kind of finding that an analysis configuration reports. Its value is the enablement (the
 * constant name of {@link EFindingEnablement}); once selected in a quality indicator it is mapped
 * to the indicator (category) and analysis group it was selected in.
 */
public class FindingDescriptor extends ConfigurationItemBase {

	/** The tool reporting the finding. */
	private final EAnalysisTool tool;

	/** The languages the finding is reported for. */
	private final Set<ELanguage> languages;

	/** The current enablement. */
	private EFindingEnablement enablement;

	/** The quality indicator the finding is shown in, or null if not mapped. */
	private String mappedCategory;

	/** The analysis group the finding is shown in, or null if not mapped. */
	private String mappedGroup;

	/** Constructor. */
	public FindingDescriptor(String name, EAnalysisTool tool, Set<ELanguage> languages,
			EFindingEnablement enablement, String description) {
		super(name, description);
		this.tool = tool;
		this.languages = EnumSet.noneOf(ELanguage.class);
		this.languages.addAll(languages);
		this.enablement = enablement;
	}

	/** Returns the tool reporting the finding. */
	public EAnalysisTool getTool() {
		return tool;
	}

	/** Returns the current enablement. */
	public EFindingEnablement getEnablement() {
		return enablement;
	}

	/** Maps the finding to the quality indicator (category) and group it was selected in. */
	public void setMappedCategoryAndGroup(String category, String group) {
		this.mappedCategory = category;
		this.mappedGroup = group;
	}

	/**
	 * Sets the enablement from its constant name (ignoring case).
	 *
	 * @throws ProjectConfigurationException
	 *             if the value names no enablement
	 */
	@Override
	public void setValue(String value) throws ProjectConfigurationException {
		if (value == null) {
			throw new ProjectConfigurationException("Missing enablement for finding " + getName());
		}
		for (EFindingEnablement candidate : EFindingEnablement.values()) {
			if (candidate.name().equalsIgnoreCase(value.trim())) {
				enablement = candidate;
				return;
			}
		}
		throw new ProjectConfigurationException("Invalid enablement '" + value + "' for finding " + getName());
	}
}
