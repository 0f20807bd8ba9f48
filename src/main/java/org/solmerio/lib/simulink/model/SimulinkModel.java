package org.solmerio.lib.simulink.model;

import org.solmerio.lib.simulink.builder.SimulinkModelWorkspace;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;

/**
 * The root of a Simulink model (or library). The model is the root block; its sub blocks are the blocks of the top
 * level system.
 */
public class SimulinkModel extends SimulinkBlock {

	/** The block type used for models. */
	public static final String MODEL_TYPE = "Model";

	/** The block type used for libraries. */
	public static final String LIBRARY_TYPE = "Library";

	/** The workspace of the model, holding model-local parameters. */
	public final SimulinkModelWorkspace modelWorkspace = new SimulinkModelWorkspace();

	/** The uniform path of the file the model was loaded from. */
	private final String uniformPath;

	/** Whether this is a library rather than a model. */
	private final boolean isLibrary;

	/** The Stateflow machine of the model (<code>null</code> if the model has no Stateflow charts). */
	private StateflowMachine stateflowMachine;

	/** Constructor. */
	public SimulinkModel(String name, String uniformPath, boolean isLibrary) {
		super(isLibrary ? LIBRARY_TYPE : MODEL_TYPE, name);
		this.uniformPath = uniformPath;
		this.isLibrary = isLibrary;
	}

	/** Returns the uniform path of the file the model was loaded from. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns whether this model is a library. */
	public boolean isLibraryModel() {
		return isLibrary;
	}

	/** Returns the Stateflow machine or <code>null</code>. */
	public StateflowMachine getStateflowMachine() {
		return stateflowMachine;
	}

	/** Sets the Stateflow machine. */
	public void setStateflowMachine(StateflowMachine stateflowMachine) {
		this.stateflowMachine = stateflowMachine;
	}
}
