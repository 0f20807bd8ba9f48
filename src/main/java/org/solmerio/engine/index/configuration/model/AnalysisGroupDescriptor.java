package org.solmerio.engine.index.configuration.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;

/**
 * A group of configuration items (findings, metrics and options) that is selected as a whole in a
 * quality indicator.
 */
public class AnalysisGroupDescriptor {

	/** The name of the group. */
	private final String name;

	/** The items by name, in the order they were added. */
	private final Map<String, ConfigurationItemBase> items = new LinkedHashMap<>();

	/** The checks of this group that the synchronized analysis profile does not configure, as (name, readable name). */
	private final List<Pair<String, String>> unconfiguredChecks = new ArrayList<>();

	/** Constructor. */
	public AnalysisGroupDescriptor(String name) {
		this.name = name;
	}

	/** Returns the name of the group. */
	public String getName() {
		return name;
	}

	/** Adds an item (replacing an item of the same name). */
	public void add(ConfigurationItemBase item) {
		items.put(item.getName(), item);
	}

	/** Returns the items, in the order they were added. */
	public List<ConfigurationItemBase> getConfigurationItems() {
		return new ArrayList<>(items.values());
	}

	/** Returns the item with the given name, or null. */
	public ConfigurationItemBase getConfigurationItem(String itemName) {
		return items.get(itemName);
	}

	/**
	 * Returns the configurations that provide the items of this group. Findings of tools not in
	 * the given set are left out, except those of the built-in analyses.
	 */
	public Set<AnalysisConfigurationBase> getReferencedConfigurations(Set<EAnalysisTool> tools) {
		Set<AnalysisConfigurationBase> result = Collections.newSetFromMap(new IdentityHashMap<>());
		for (ConfigurationItemBase item : items.values()) {
			if (item instanceof FindingDescriptor) {
				EAnalysisTool tool = ((FindingDescriptor) item).getTool();
				if (tool != EAnalysisTool.MELNEVO && !tools.contains(tool)) {
					continue;
				}
			}
			if (item.getOwner() != null) {
				result.add(item.getOwner());
			}
		}
		return result;
	}

	/** Returns the checks of this group that the synchronized analysis profile does not configure. */
	public List<Pair<String, String>> getUnconfiguredChecks() {
		return unconfiguredChecks;
	}

	/** Records that the profile synchronized with this group does not configure the given check. */
	public void addUnconfiguredCheck(String checkName, String readableName) {
		unconfiguredChecks.add(new Pair<>(checkName, readableName));
	}
}
