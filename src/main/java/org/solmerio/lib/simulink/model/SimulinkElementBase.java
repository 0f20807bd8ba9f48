package org.solmerio.lib.simulink.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base class of the elements of a Simulink model (blocks, ports, lines). Each element holds a map of named string
 * parameters as read from the model file.
 */
public abstract class SimulinkElementBase {

	/** The parameters of this element by name. */
	private final Map<String, String> parameters = new LinkedHashMap<>();

	/** Returns the value of the parameter with the given name or <code>null</code> if it is not set. */
	public String getParameter(String name) {
		return parameters.get(name);
	}

	/** Sets the parameter with the given name. A <code>null</code> value removes the parameter. */
	public void setParameter(String name, String value) {
		if (value == null) {
			parameters.remove(name);
		} else {
			parameters.put(name, value);
		}
	}

	/** Returns the identifier of this element within the model. */
	public abstract String getId();

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getId();
	}
}
