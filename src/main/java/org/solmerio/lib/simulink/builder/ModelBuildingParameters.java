package org.solmerio.lib.simulink.builder;

/** Settings for {@link SimulinkModelBuilder#buildModel(ModelBuildingParameters)}. */
public class ModelBuildingParameters {

	/** Whether the encoding of MDL files is guessed from their content instead of using UTF-8. */
	private boolean guessMdlEncoding = false;

	/** Whether lines with a missing source or destination are kept in the model. */
	private boolean preserveUnconnectedLines = false;

	/** Sets whether the encoding of MDL files is guessed. Returns this. */
	public ModelBuildingParameters setGuessMdlEncoding(boolean guessMdlEncoding) {
		this.guessMdlEncoding = guessMdlEncoding;
		return this;
	}

	/** Returns whether the encoding of MDL files is guessed. */
	public boolean isGuessMdlEncoding() {
		return guessMdlEncoding;
	}

	/** Sets whether unconnected lines are kept. Returns this. */
	public ModelBuildingParameters setPreserveUnconnectedLines(boolean preserveUnconnectedLines) {
		this.preserveUnconnectedLines = preserveUnconnectedLines;
		return this;
	}

	/** Returns whether unconnected lines are kept. */
	public boolean isPreserveUnconnectedLines() {
		return preserveUnconnectedLines;
	}
}
