package com.melnevo.index.report.coverage.testwise_coverage;

import java.util.ArrayList;
import java.util.List;

/**
 * A class holding all necessary information about the coverage of tests.
 * <p>
 * Instances of this class can be deserialized from json using {@link Gson}.
 */
public class TestwiseCoverageReport {

	/** A list of {@link TestInfo} instances. */
	public final List<TestInfo> tests = new ArrayList<>();

	/** Whether the report holds the coverage of only a part of the tests (e.g. one test fetched on its own). */
	public boolean partial = false;

	/** Sets whether the report holds the coverage of only a part of the tests (see {@link #partial}). */
	public void setPartial(boolean partial) {
		this.partial = partial;
	}

}
