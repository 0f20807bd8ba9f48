package org.solmerio.lib.simulink.builder;

/** A plain MATLAB variable defined in a data dictionary. */
public class MatlabVariable {

	/** The name of the variable. */
	public final String name;

	/** The value of the variable as written in the source. */
	public final String value;

	/** The data type of the variable (e.g. "double" or "auto"). */
	private final String dataType;

	/** Constructor. */
	public MatlabVariable(String name, String value, String dataType) {
		this.name = name;
		this.value = value;
		this.dataType = dataType;
	}

	/** Returns the data type. */
	public String getDataType() {
		return dataType;
	}
}
