package org.solmerio.engine.index.findings;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/** Describes a finding type: its name, a description, the tool producing it and descriptions of its properties. */
public class FindingTypeDescription implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The name. */
	private final String name;

	/** The description. */
	private final String description;

	/** The tool producing findings of the type. */
	private final EAnalysisTool tool;

	/** The descriptions of the finding properties by property name. */
	private final Map<String, String> propertyDescriptions = new LinkedHashMap<>();

	/** Creates a description. */
	public FindingTypeDescription(String name, String description, EAnalysisTool tool) {
		this.name = name;
		this.description = description;
		this.tool = tool;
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

	/** Returns the descriptions of the finding properties by property name. */
	public UnmodifiableMap<String, String> getPropertyDescriptions() {
		return CollectionUtils.asUnmodifiable(propertyDescriptions);
	}

	/** Sets the description of a finding property. */
	public void setPropertyDescription(String property, String propertyDescription) {
		propertyDescriptions.put(property, propertyDescription);
	}
}
