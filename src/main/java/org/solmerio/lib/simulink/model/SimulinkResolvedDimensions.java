package org.solmerio.lib.simulink.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The resolved output dimensions of the blocks of a model, by block ID and out port index. */
public class SimulinkResolvedDimensions implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** The output dimensions (e.g. "1", "3" or "[2 3]") by block ID and port index. */
	private final Map<String, Map<String, String>> dimensions = new HashMap<>();

	/** Returns the resolved dimensions of the given out port of the block, or <code>null</code>. */
	public String getDimensions(SimulinkBlock block, String portIndex) {
		Map<String, String> portDimensions = dimensions.get(block.getId());
		if (portDimensions == null) {
			return null;
		}
		return portDimensions.get(portIndex);
	}

	/** Returns the resolved dimensions of all out ports of the block (empty if none is resolved). */
	public Collection<String> getDimensionsForAllPorts(SimulinkBlock block) {
		Map<String, String> portDimensions = dimensions.get(block.getId());
		if (portDimensions == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(portDimensions.values());
	}

	/** Sets the resolved dimensions of the given out port of the block. */
	public void setDimensions(SimulinkBlock block, String portIndex, String portDimensions) {
		dimensions.computeIfAbsent(block.getId(), key -> new LinkedHashMap<>()).put(portIndex, portDimensions);
	}

}
