package com.melnevo.index.report.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

/**
 * The final fields start as null, and Jackson sets them on deserialization. tests stays an empty
 * list when absent from the JSON.
 */
public class ExecutableUnit {

	/**
	 * The way the path of the unit is written in the test-wise coverage report.
	 * It is converted into a test path as soon as it is found in the report.
	 */
	@JsonProperty("uniformPath")
	public final String uniformPath = null;

	/**
	 * The result of the executable unit. One of {@link ETestExecutionResult}
	 */
	@JsonProperty("result")
	@Nullable
	public final ETestExecutionResult result = null;

	/**
	 * Some hash (e.g. function hash). Can be null if the hash of the unit is unknown.
	 */
	@JsonProperty("hash")
	@Nullable
	public final String hash = null;

	/**
	 * Duration in seconds.
	 */
	@JsonProperty("duration")
	@Nullable
	public final Double durationSeconds = null;

	/**
	 * Additional coverage metadata.
	 */
	@JsonProperty("coverage")
	@Nullable
	public final Map<String, String> coverage = null;

	/**
	 * A list of tests assigned to the top-level executable unit. This may be, but will often not be,
	 * populated.
	 */
	@JsonProperty("tests")
	public final List<TestInfo> tests = new ArrayList<>();

	/**
	 * An optional link to an external resource for the unit, e.g. a PR containing a code change.
	 */
	@JsonProperty("externalLink")
	@Nullable
	public final String externalLink = null;

}
