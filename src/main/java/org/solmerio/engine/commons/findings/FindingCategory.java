package org.solmerio.engine.commons.findings;

import java.util.LinkedHashMap;
import java.util.Map;

/** A category of a {@link FindingReport}, holding groups of findings. */
public class FindingCategory {

	/** The name. */
	private final String name;

	/** The groups by name. */
	private final Map<String, FindingGroup> groups = new LinkedHashMap<>();

	/** Constructor. */
	public FindingCategory(String name) {
		this.name = name;
	}

	/** Returns the group with the name, creating it if it does not exist. */
	public FindingGroup getOrCreateFindingGroup(String groupName) {
		return groups.computeIfAbsent(groupName, key -> new FindingGroup(key, name));
	}
}
