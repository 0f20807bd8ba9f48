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

}
