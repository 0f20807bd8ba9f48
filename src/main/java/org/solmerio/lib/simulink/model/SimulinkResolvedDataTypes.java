package org.solmerio.lib.simulink.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The resolved output data types of the blocks of a model, by block ID and out port index. */
public class SimulinkResolvedDataTypes implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** The output data types by block ID and port index. */
	private final Map<String, Map<String, String>> outputTypes = new HashMap<>();

	/** Returns the resolved type of the given out port of the block, or <code>null</code>. */
	public String getOutputType(SimulinkBlock block, String portIndex) {
		Map<String, String> types = outputTypes.get(block.getId());
		if (types == null) {
			return null;
		}
		return types.get(portIndex);
	}

	/** Returns the resolved types of all out ports of the block (empty if none is resolved). */
	public Collection<String> getOutputTypesForAllPorts(SimulinkBlock block) {
		Map<String, String> types = outputTypes.get(block.getId());
		if (types == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(types.values());
	}

	/** Sets the resolved type of the given out port of the block. */
	public void setOutputType(SimulinkBlock block, String portIndex, String dataType) {
		outputTypes.computeIfAbsent(block.getId(), key -> new LinkedHashMap<>()).put(portIndex, dataType);
	}

}
