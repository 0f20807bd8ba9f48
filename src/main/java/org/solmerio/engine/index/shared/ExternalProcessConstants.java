package org.solmerio.engine.index.shared;

/** Constants of the artifacts of external process steps (e.g. results of build or review steps). */
public class ExternalProcessConstants {

	/** The first segment of the uniform paths of process artifacts. */
	public static final String PROCESS_PATH_NAME = "-process-";
}
