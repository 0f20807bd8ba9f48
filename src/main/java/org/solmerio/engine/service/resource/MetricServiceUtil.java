package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;

/** Utility methods for services on metric directory entries. */
public class MetricServiceUtil {

	/** Returns the entries that are leaves, i.e. have no child entries (files and not directories). */
	public static List<MetricDirectoryEntry> extractLeaves(List<MetricDirectoryEntry> entries) {
		List<MetricDirectoryEntry> leaves = new ArrayList<>();
		for (MetricDirectoryEntry entry : entries) {
			if (!entry.hasChildren()) {
				leaves.add(entry);
			}
		}
		return leaves;
	}
}
