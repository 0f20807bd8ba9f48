package org.solmerio.lib.simulink.builder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The design data of a Simulink data dictionary: named entries, each a {@link MatlabVariable},
 * {@link SimulinkParameter} or {@link SimulinkSignal}.
 */
public class SimulinkDataDictionary {

	/** The entries by name. */
	private final Map<String, Object> entries = new LinkedHashMap<>();

	/** Adds (or replaces) the entry with the given name. */
	public void addEntry(String name, Object entry) {
		entries.put(name, entry);
	}

	/** Returns the entry with the given name if it exists and has the given type. */
	public <T> Optional<T> getEntry(String name, Class<T> type) {
		Object entry = entries.get(name);
		if (type.isInstance(entry)) {
			return Optional.of(type.cast(entry));
		}
		return Optional.empty();
	}
}
