package org.solmerio.engine.sourcecode.coverage;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Helper functions for test artifacts (tests and test executions), which live below their own uniform path roots. */
public class TestArtifactUtils {

	/** Returns whether the given uniform path denotes a test or a test execution. */
	public static boolean isTestArtifact(String uniformPath) {
		return hasRoot(uniformPath, UniformPath.EType.TEST) || hasRoot(uniformPath, UniformPath.EType.TEST_EXECUTION);
	}

	/** Returns whether the given path lies below the root of the given type. */
	private static boolean hasRoot(String uniformPath, UniformPath.EType type) {
		String prefix = type.getPrefix();
		return uniformPath.equals(prefix) || uniformPath.startsWith(prefix + "/");
	}
}
