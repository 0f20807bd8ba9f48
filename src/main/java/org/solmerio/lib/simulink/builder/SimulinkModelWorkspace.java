package org.solmerio.lib.simulink.builder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** The model workspace of a Simulink model: parameters that are local to the model. */
public class SimulinkModelWorkspace {

	/** The parameters by name. */
	private final Map<String, SimulinkParameter> parameters = new LinkedHashMap<>();

	/** Adds (or replaces) a parameter. */
	public void addParameter(SimulinkParameter parameter) {
		parameters.put(parameter.name, parameter);
	}

	/** Returns the parameter with the given name. */
	public Optional<SimulinkParameter> findParameter(String name) {
		return Optional.ofNullable(parameters.get(name));
	}
}
