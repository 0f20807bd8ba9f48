package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The schema of the metric values of a {@link MetricDirectoryEntry}: the entry at position i describes the value at
 * position i.
 */
@ExportToJavaScript
public class MetricDirectorySchema implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The entries in value order. */
	@JsonProperty("entries")
	private final List<MetricDirectorySchemaEntry> entries = new ArrayList<>();

	/** Creates an empty schema. */
	public MetricDirectorySchema() {
		// entries are added with addEntry
	}

	/** Appends an entry; it describes the next value position. */
	public void addEntry(MetricDirectorySchemaEntry entry) {
		entries.add(entry);
	}

	/** Returns the entry at the given value position. */
	public MetricDirectorySchemaEntry getEntry(int position) {
		return entries.get(position);
	}

	/** Returns all entries. */
	public UnmodifiableList<MetricDirectorySchemaEntry> getEntries() {
		return CollectionUtils.asUnmodifiable(entries);
	}

	/** Returns the value position of the metric with the given name, or -1 if there is none. */
	public int getValuePosition(String metricName) {
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).getName().equals(metricName)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the number of entries. */
	public int size() {
		return entries.size();
	}
}
