package org.solmerio.engine.commons.findings;

import java.util.LinkedHashMap;
import java.util.Map;

/** The findings of an analysis, organized in categories, which hold groups of findings. */
public class FindingReport {

	/** The categories by name. */
	private final Map<String, FindingCategory> categories = new LinkedHashMap<>();

	/** Returns the category with the name, creating it if it does not exist. */
	public FindingCategory getOrCreateCategory(String name) {
		return categories.computeIfAbsent(name, FindingCategory::new);
	}
}
