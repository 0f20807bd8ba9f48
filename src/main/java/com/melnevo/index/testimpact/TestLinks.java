package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The link of a test execution to its test implementation, together with the
 * partitions the execution was reported in.
 */
public class TestLinks implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The uniform path of the test implementation, or {@code null} if not known. */
	private final String testImplementation;

	/** The partitions the test execution was reported in. */
	private final HashSet<String> partitions;

	/**
	 * Constructor.
	 *
	 * @param testImplementation the test implementation, may be {@code null} if
	 *                           the execution could not be linked
	 * @param partitions         the partitions of the execution (copied)
	 */
	public TestLinks(UniformPath testImplementation, Collection<String> partitions) {
		if (testImplementation == null) {
			this.testImplementation = null;
		} else {
			this.testImplementation = testImplementation.toString();
		}
		this.partitions = new HashSet<>(partitions);
	}

	/** Returns the uniform path of the test implementation, or {@code null} if not known. */
	public String getTestImplementation() {
		return testImplementation;
	}

	/** Returns the partitions the test execution was reported in (unmodifiable). */
	Set<String> getPartitions() {
		return Collections.unmodifiableSet(partitions);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return testImplementation + " " + partitions;
	}
}
