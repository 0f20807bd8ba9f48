package org.solmerio.lib.simulink.builder;

/** A Simulink.Parameter object defined in a data dictionary or a model workspace. */
public class SimulinkParameter {

	/** The name of the parameter. */
	public final String name;

	/** The value of the parameter as written in the source (e.g. "3.5" or "[1 2 3]"). */
	public final String value;

	/** The data type of the parameter (e.g. "double", "int8" or "auto"). */
	private final String dataType;

	/** Constructor. */
	public SimulinkParameter(String name, String value, String dataType) {
		this.name = name;
		this.value = value;
		this.dataType = dataType;
	}

	/** Returns the data type. */
	public String getDataType() {
		return dataType;
	}
}
