package org.solmerio.engine.index.findings;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * Describes a finding type: its name, a description, the tool producing it, the assessment of its findings and
 * descriptions of its properties.
 */
public class FindingTypeDescription implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The name. */
	private final String name;

	/** The description. */
	private final String description;

	/** The tool producing findings of the type. */
	private final EAnalysisTool tool;

	/** The assessment of the findings of the type (the enablement of its finding in the project). */
	private ETrafficLightColor assessment = ETrafficLightColor.YELLOW;

	/** The descriptions of the finding properties by property name. */
	private final Map<String, String> propertyDescriptions = new LinkedHashMap<>();

	/** Creates a description. */
	public FindingTypeDescription(String name, String description, EAnalysisTool tool) {
		this.name = name;
		this.description = description;
		this.tool = tool;
	}

	/** Describes the type of the finding, whose findings are assessed by its enablement (red or yellow). */
	public FindingTypeDescription(FindingDescriptor finding) {
		this(finding.getName(), finding.getDescription(), finding.getTool());
		this.assessment = ETrafficLightColor.valueOf(finding.getEnablement().name());
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the tool. */
	public EAnalysisTool getTool() {
		return tool;
	}

	/** Returns the assessment of the findings of the type. */
	public ETrafficLightColor getAssessment() {
		return assessment;
	}

	/** Returns the descriptions of the finding properties by property name. */
	public UnmodifiableMap<String, String> getPropertyDescriptions() {
		return CollectionUtils.asUnmodifiable(propertyDescriptions);
	}

	/** Sets the description of a finding property. */
	public void setPropertyDescription(String property, String propertyDescription) {
		propertyDescriptions.put(property, propertyDescription);
	}
}
