package org.solmerio.engine.index.configuration.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A quality indicator offered by the configuration template: the analysis groups it can be made
 * of.
 */
public class QualityIndicatorTemplate {

	/** The name of the indicator. */
	private final String name;

	/** The groups by name, in the order they were added. */
	private final Map<String, AnalysisGroupDescriptor> groups = new LinkedHashMap<>();

	/** Constructor. */
	public QualityIndicatorTemplate(String name) {
		this.name = name;
	}

	/** Returns the name of the indicator. */
	public String getName() {
		return name;
	}

	/** Adds a group (replacing a group of the same name). */
	public void addGroup(AnalysisGroupDescriptor group) {
		groups.put(group.getName(), group);
	}

	/** Returns the names of the groups, in the order they were added. */
	public List<String> getGroupNames() {
		return new ArrayList<>(groups.keySet());
	}
}
