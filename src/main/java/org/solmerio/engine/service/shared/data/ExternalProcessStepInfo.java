package org.solmerio.engine.service.shared.data;

import java.io.Serializable;

/**
 * Information about a step of the development process (e.g. a build or
 * deployment) uploaded from an external tool. Such steps are stored under
 * uniform paths with the prefix {@link #PROCESS_PATH_PREFIX}.
 */
public class ExternalProcessStepInfo implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The prefix of the uniform paths of process steps. */
	public static final String PROCESS_PATH_PREFIX = "-process-";

	/** Returns whether the uniform path denotes a process step. */
	public static boolean isProcessArtifactPath(String uniformPath) {
		return uniformPath.equals(PROCESS_PATH_PREFIX) || uniformPath.startsWith(PROCESS_PATH_PREFIX + "/");
	}
}
