package com.melnevo.index.report.coverage.testwise_coverage;

import java.util.function.Predicate;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.IntList;

/**
 * Checks whether a uniform path is a plausible match for a file of a testwise coverage report: the file must be
 * known to the {@link TokenElementIndex} and have at least as many lines as the highest covered line.
 */
public class TestWiseCoveragePathMatchingPlausibilityCheck implements Predicate<String> {

	/** The index holding the contents of the source files. */
	private final TokenElementIndex tokenElementIndex;

	/** The lines that the report covers in the file. */
	private final IntList coveredLines;

	/** Constructor. */
	public TestWiseCoveragePathMatchingPlausibilityCheck(TokenElementIndex tokenElementIndex, IntList coveredLines) {
		this.tokenElementIndex = tokenElementIndex;
		this.coveredLines = coveredLines;
	}

	/**
	 * Returns whether the uniform path has content and all covered lines lie within it.
	 *
	 * @throws IllegalStateException if the token element index can't be read.
	 */
	@Override
	public boolean test(String uniformPath) {
		TokenElementInfo info;
		try {
			info = tokenElementIndex.getValue(uniformPath);
		} catch (StorageException e) {
			throw new IllegalStateException("Could not read the content of " + uniformPath, e);
		}
		if (info == null) {
			return false;
		}
		return getMaxCoveredLine() <= info.calculateNumberOfLines();
	}

	/** Returns the highest covered line, or 0 if no line is covered. */
	private int getMaxCoveredLine() {
		int max = 0;
		for (int i = 0; i < coveredLines.size(); i++) {
			max = Math.max(max, coveredLines.get(i));
		}
		return max;
	}
}
