package org.solmerio.engine.index.dependencies.simulink;

import org.solmerio.engine.index.dependencies.FileNameTypeExtractorBase;

/** Extracts the type of a Simulink model file: the model (or library) named after the file. */
public class SimulinkTypeExtractor extends FileNameTypeExtractorBase {
	// the type is named after the file
}
