package com.melnevo.index.report.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

/**
 * Object representing a unique test information entity. It contains the same data found in the test-wise
 * coverage report.
 */
public class TestInfo {

	/**
	 * The property names are shared by the field annotations and the creator parameters, so the
	 * two cannot drift apart.
	 */
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	private static final String CONTENT_PROPERTY = "content";

	private static final String DURATION_PROPERTY = "duration";

	private static final String RESULT_PROPERTY = "result";

	private static final String MESSAGE_PROPERTY = "message";

	private static final String READABLE_NAME_PROPERTY = "readableName";

	private static final String HASH_PROPERTY = "hash";

	private static final String COVERAGE_PROPERTY = "coverage";

	private static final String PROPERTIES_PROPERTY = "properties";

	private static final String EXTERNAL_LINK_PROPERTY = "externalLink";

	/**
	 * The way the path of the test is written in the test-wise coverage report.
	 * It is converted into a test path as soon as it is found in the report.
	 */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	public final String uniformPath;
	@JsonProperty(CONTENT_PROPERTY)
	@Nullable
	public final String content;
	/**
	 * Not marked nullable, yet null from the single-path constructor or when absent from the JSON.
	 * The same holds for result.
	 */
	@JsonProperty(DURATION_PROPERTY)
	public final Double duration;
	@JsonProperty(RESULT_PROPERTY)
	public final ETestExecutionResult result;
	@JsonProperty(MESSAGE_PROPERTY)
	@Nullable
	public final String message;
	/**
	 * Not a creator parameter, so Jackson sets it after construction and it stays empty when
	 * absent. An explicit JSON null replaces it, which TestInfoContainerBuilderV1 tolerates.
	 */
	@JsonProperty("paths")
	public List<PathCoverage> paths = new ArrayList<>();

	/**
	 * The path of the source file that holds the test, as written in the test-wise coverage report. Like
	 * {@link #paths}, it is not a creator parameter and stays null when absent from the report.
	 */
	@JsonProperty("sourcePath")
	@Nullable
	public String sourcePath = null;

	@JsonProperty(READABLE_NAME_PROPERTY)
	@Nullable
	public final String readableName;
	@JsonProperty(HASH_PROPERTY)
	@Nullable
	public final String hash;
	@JsonProperty(COVERAGE_PROPERTY)
	@Nullable
	public final Map<String, String> coverage;
	@JsonProperty(PROPERTIES_PROPERTY)
	@Nullable
	public final Map<String, String> properties;
	@JsonProperty(EXTERNAL_LINK_PROPERTY)
	@Nullable
	public final String externalLink;

	/**
	 * Creates a test info where only the uniformPath is set.
	 */
	public TestInfo(String uniformPath) {
		// Only the path is given. Every other field is null and paths is empty.
		this.uniformPath = uniformPath;
		this.content = null;
		this.duration = null;
		this.result = null;
		this.message = null;
		this.readableName = null;
		this.hash = null;
		this.coverage = null;
		this.properties = null;
		this.externalLink = null;
	}

	/**
	 * Creator used by Jackson. Any property missing from the JSON arrives as null.
	 */
	@JsonCreator
	public TestInfo(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
					@JsonProperty(CONTENT_PROPERTY) @Nullable String content,
					@JsonProperty(DURATION_PROPERTY) Double duration, @JsonProperty(RESULT_PROPERTY)
					ETestExecutionResult result, @JsonProperty(MESSAGE_PROPERTY) @Nullable String message,
					@JsonProperty(READABLE_NAME_PROPERTY) @Nullable String readableName,
					@JsonProperty(HASH_PROPERTY) @Nullable String hash,
					@JsonProperty(COVERAGE_PROPERTY) @Nullable Map<String, String> coverage,
					@JsonProperty(PROPERTIES_PROPERTY) @Nullable Map<String, String> properties,
					@JsonProperty(EXTERNAL_LINK_PROPERTY) @Nullable String externalLink) {
		this.uniformPath = uniformPath;
		this.content = content;
		this.duration = duration;
		this.result = result;
		this.message = message;
		this.readableName = readableName;
		this.hash = hash;
		this.coverage = coverage;
		this.properties = properties;
		this.externalLink = externalLink;
	}
}
