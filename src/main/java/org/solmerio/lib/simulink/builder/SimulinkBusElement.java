package org.solmerio.lib.simulink.builder;

import java.io.Serializable;
import java.util.Objects;

/** An element (signal) of a Simulink bus object defined in a data dictionary. */
public class SimulinkBusElement implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** The name of the element. */
	private final String name;

	/** The data type of the element (may be <code>null</code>). */
	private final String dataType;

	/** Constructor. */
	public SimulinkBusElement(String name, String dataType) {
		this.name = name;
		this.dataType = dataType;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the data type. */
	public String getDataType() {
		return dataType;
	}

	/** Elements are equal if name and data type are equal. */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof SimulinkBusElement)) {
			return false;
		}
		SimulinkBusElement element = (SimulinkBusElement) other;
		return Objects.equals(name, element.name) && Objects.equals(dataType, element.dataType);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(name, dataType);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name + ": " + dataType;
	}
}
