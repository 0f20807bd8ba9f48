package org.solmerio.engine.sourcecode.coverage;

import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Converts test names (test uniform paths as strings) into {@link UniformPath}s below the test root. */
public class TestUniformPathUtils {

	/**
	 * Converts a test uniform path as stored by Melnevo (with or without the test root prefix) into a test
	 * {@link UniformPath}.
	 */
	public static UniformPath convertToUniformPath(String testUniformPath) {
		return UniformPathCompatibilityUtil.convert(UniformPath.EType.TEST, testUniformPath);
	}

	/**
	 * Converts the name of a test as reported by a test tool (segments separated by slashes, backslashes are
	 * treated as separators too) into a test {@link UniformPath}.
	 */
	public static UniformPath convertToTestUniformPath(String testName) {
		return convertToUniformPath(testName.replace('\\', '/'));
	}
}
