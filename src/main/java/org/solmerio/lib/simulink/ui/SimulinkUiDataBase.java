package org.solmerio.lib.simulink.ui;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Base class of the data sent to the UI to show a Simulink system or a Stateflow chart. */
public abstract class SimulinkUiDataBase {

	/** The qualified ID of the shown element (e.g. "model/Sub/Chart"). */
	@JsonProperty("id")
	private final String id;

	/** The name of the shown element. */
	@JsonProperty("name")
	private final String name;

	/** Constructor. */
	protected SimulinkUiDataBase(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** Returns the qualified ID. */
	public String getId() {
		return id;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}
}
