package org.solmerio.lib.simulink.builder;

/** A Simulink.Signal object defined in a data dictionary. */
public class SimulinkSignal {

	/** The name of the signal. */
	public final String name;

	/** The data type of the signal (e.g. "uint8" or "auto"). */
	private final String dataType;

	/** Constructor. */
	public SimulinkSignal(String name, String dataType) {
		this.name = name;
		this.dataType = dataType;
	}

	/** Returns the data type. */
	public String getDataType() {
		return dataType;
	}
}
