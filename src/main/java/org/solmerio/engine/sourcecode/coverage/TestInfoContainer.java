package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

/** The data of one test from a test-wise coverage report: its execution and the code it covered. */
public class TestInfoContainer implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The coverage of the test. */
	public final MultiFileRangeCoverageInfo coverageInfo = new MultiFileRangeCoverageInfo();

	/** The uniform path of the test. */
	private final String uniformPath;

	/** The source file of the test, or <code>null</code> if unknown. */
	private String sourcePath;

	/** The content of the test (to detect changes), or <code>null</code> if unknown. */
	private String content;

	/** The duration of the execution in seconds, or <code>null</code> if unknown. */
	private Double durationSeconds;

	/** The result of the execution, or <code>null</code> if unknown. */
	private ETestExecutionResult result;

	/** The message of the execution (e.g. a failure message), or <code>null</code>. */
	private String message;

	/** Constructor. */
	public TestInfoContainer(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** @see #uniformPath */
	public String getUniformPath() {
		return uniformPath;
	}

	/** @see #sourcePath */
	public String getSourcePath() {
		return sourcePath;
	}

	/** @see #sourcePath */
	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	/** @see #content */
	public String getContent() {
		return content;
	}

	/** @see #content */
	public void setContent(String content) {
		this.content = content;
	}

	/** @see #durationSeconds */
	public Double getDurationSeconds() {
		return durationSeconds;
	}

	/** @see #durationSeconds */
	public void setDurationSeconds(Double durationSeconds) {
		this.durationSeconds = durationSeconds;
	}

	/** @see #result */
	public ETestExecutionResult getResult() {
		return result;
	}

	/** @see #result */
	public void setResult(ETestExecutionResult result) {
		this.result = result;
	}

	/** @see #message */
	public String getMessage() {
		return message;
	}

	/** @see #message */
	public void setMessage(String message) {
		this.message = message;
	}
}
