package org.solmerio.engine.index.shared.tests;

import java.io.Serializable;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Represents a test execution result.
 */
@ExportToJavaScript
public class TestExecution implements Serializable {

	/** The serial version UID */
	private static final long serialVersionUID = 1;
	
	/** The uniform path of the executed test */  
	private final String uniformPath;
	
	/** Execution time of the test in seconds*/
	private final double durationSeconds;
	
	/** The Result of the test execution {@link ETestExecutionResult} */
	private final ETestExecutionResult result;
	
	/** Optional setting for test execution result message if the test failed */
	@Nullable
	private final String message;

	/**
	 * Ant patterns of the locations (paths) where the implementation of the test is to be found, as given with the
	 * execution; null if none were given.
	 */
	@Nullable
	private List<String> testLocations = null;

	/** The content of the test (by which its changes are detected), as given with the execution; null if none was. */
	@Nullable
	private String content = null;

	/** Constructs a new test execution result*/
	private TestExecution(RelativeUniformPath uniformPath, double durationSeconds,
			ETestExecutionResult result, String message) {
		// The path is kept as a string. toUniformPath turns it back into a uniform path of type
		// TEST.
		this.uniformPath = uniformPath.toString();
		this.durationSeconds = durationSeconds;
		this.result = result;
		this.message = message;
	}

	/**
	 * Returns the ant patterns of the locations where the implementation of the test is to be found, or null if none
	 * were given with the execution (then the implementation is only linked if it can be found unambiguously).
	 */
	@Nullable
	public List<String> getTestLocations() {
		return testLocations;
	}

	/** Returns the content of the test as given with the execution, or null if none was given. */
	@Nullable
	public String getContent() {
		return content;
	}

	/** 
	 * @return the relative uniform path
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	/** 
	 * @return the Duration of the test execution in milliseconds
	 */
	public double getDurationMillis() {
		// For example, 1.5 seconds gives 1500.0 milliseconds.
		return durationSeconds * 1000.;
	}

	/**  
	 * @return the Duration of the test execution in seconds
	 */
	public double getDurationSeconds() {
		return durationSeconds;
	}

	/**
	 * @return The Result of the test execution {@link ETestExecutionResult}
	 */
	public ETestExecutionResult getResult() {
		return result;
	}

	/**
	 * @return The optional message if the test failed, or empty
	 */
	public Optional<String> getMessage() {
		// The builder stores only non-empty messages, so this is empty both when no message was
		// set and when the message was blank.
		return Optional.ofNullable(message);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "TestExecution [name=" + uniformPath + ", durationSeconds="
				+ durationSeconds + ", result=" + result + ", message=" + message
				+ "]";
	}

	/**
	 * @return <code>true</code> if {@link TestExecution} result is a failure
	 */
	public boolean isFailure() {
		// Only ERROR and FAILURE count. IGNORED and SKIPPED are not failures.
		return result == ETestExecutionResult.ERROR || result == ETestExecutionResult.FAILURE;
	}
	
	
	
	/**
	 * @return An Assessment depending on test Results, that displays PASSED Tests as GREEN,
	 * Failed Test as Red, and Ignored/Skipped Tests as Yellow.
	 */
	public Assessment createAssessment() {

		switch (result) {
			case PASSED:
				return new Assessment(ETrafficLightColor.GREEN);
			case IGNORED:
				return new Assessment(ETrafficLightColor.YELLOW);
			case SKIPPED:
				return new Assessment(ETrafficLightColor.YELLOW);
			case ERROR:
				return new Assessment(ETrafficLightColor.RED);
			case FAILURE:
				return new Assessment(ETrafficLightColor.RED);
			default:
				// This covers any constant not listed above. A null result makes the switch itself
				// throw a NullPointerException.
				return new Assessment(ETrafficLightColor.UNKNOWN);
		}

	}
	
	
	/**
	 * Builder for crafting {@link TestExecution}.
	 *
	 */
	public static class Builder {
		
		/** The uniform path of the test */
		private RelativeUniformPath uniformPath;
		
		/** Execution time of the test in seconds */
		private double durationInSeconds = 0;

		/** The Result of the test execution {@link ETestExecutionResult} */
		private ETestExecutionResult result;
		
		/** Optional setting for test execution result message if the test failed */
		private String failureMessage;

		/** The ant patterns of the locations of the test's implementation; null if none are given. */
		private List<String> testLocations;

		/** The content of the test; null if none is given. */
		private String content;

		/** Constructs builder with a uniform path */
		private Builder(RelativeUniformPath uniformPath) {
			this.uniformPath = uniformPath;
		}

		/** Creates builder from fully qualified class name and test name */
		public static Builder fromClassAndName(String fullyQualifiedClassName, String testName) {
			// split takes a regex, so the dot must be escaped. For example, "a.b.CTest" with "run"
			// yields segments a, b, CTest and then run.
			return fromPathAndName(Arrays.asList(fullyQualifiedClassName.split("\\.")), testName);
		}
		
		/** Creates builder from a slash-separated test path and test name */
		public static Builder fromPathAndName(String path, String testName) {
			// The path is split into segments at "/" and those segments are passed on as unescaped
			// segments.
			return fromPathAndName(StringUtils.splitWithEscapeCharacter(path, "/"), testName);
		}
		
		/** Creates builder from a relative uniform path */
		public static Builder fromPath(
				RelativeUniformPath path) {
			return new Builder(path);
		}

		
		/** Creates builder from test path consisting of individual (unescaped) path segments and test name */
		private static Builder fromPathAndName(List<String> pathSegments, String testName) {
			// The test name is escaped and appended as one final segment after the path segments.
			return fromPath(
					RelativeUniformPath.of(pathSegments).addSuffix(UniformPath.escapeSegment(testName)));
		}

		/**
		 * Set optional message if the test execution failed
		 * @param failureMessage the error message to set
		 * @return the builder
		 */
		public Builder setFailureMessage(String failureMessage) {
			if (failureMessage != null) {
				// The message is trimmed and leading whitespace is removed from each line. A null
				// or blank message is ignored and leaves any earlier message in place.
				failureMessage = StringUtils.removeWhitespaceAtBeginningOfLine(failureMessage.trim());

				if (!failureMessage.isEmpty()) {
					this.failureMessage = failureMessage;
				}
			}
			return this;
		}
		
		
		/**
		 * Sets how long the test case runs.
		 * @param duration The duration of the test execution
		 * @return is the Builder to be built 
		 */
		public Builder setDuration(Duration duration) {
			// Sub-millisecond precision is dropped. 1500 ms gives 1.5 s, and anything under 1 ms
			// gives 0.0.
			this.durationInSeconds = duration.toMillis()/1000.;
			return this;
		}
		
		/** 
		 * Sets how long the test case runs.
		 * @param durationInSeconds The duration of the test execution
		 * @return is the Builder to be built 
		 */
		public Builder setDurationInSeconds(double durationInSeconds) {
			this.durationInSeconds = durationInSeconds;
			return this;
		}
		
		/**
		 * Sets the result of the test execution.
		 * @param result test execution result
		 * @return the builder
		 */
		public Builder setResult(ETestExecutionResult result) {
			this.result = result;
			return this;
		}
		
		
		/** Sets the ant patterns of the locations where the implementation of the test is to be found. */
		public Builder setTestLocations(List<String> testLocations) {
			this.testLocations = testLocations;
			return this;
		}

		/** Sets the content of the test, by which its changes are detected. */
		public Builder setContent(String content) {
			this.content = content;
			return this;
		}

		/**
		 * @return the {@link TestExecution}
		 */
		public TestExecution build() {
			// Nothing is checked. Duration defaults to 0, and the result stays null unless
			// setResult was called.
			TestExecution execution = new TestExecution(uniformPath, durationInSeconds, result, failureMessage);
			execution.testLocations = testLocations;
			execution.content = content;
			return execution;
		}

		/** Returns the absolute path stored by this builder. */
		public RelativeUniformPath getAbsolutePath() {
			// Returns the same relative path the builder was created with.
			return uniformPath;
		}

	}
	
	/** Converts the test path to a uniform path of type TEST. */
	public UniformPath toUniformPath() {
		return UniformPathCompatibilityUtil.convert(UniformPath.EType.TEST, uniformPath);
	}
	
}
