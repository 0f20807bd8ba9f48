package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

/**
 * A unit of test execution for which coverage is recorded as a whole (e.g. a test class or a manual test session),
 * with the result of its execution.
 */
public class ExecutionUnit implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The uniform path of the execution unit. */
	private final String uniformPath;

	/** The result of the execution. */
	private final ETestExecutionResult result;

	/** The duration of the execution in seconds, or <code>null</code> if unknown. */
	private final Double durationSeconds;

	/** Constructor. */
	public ExecutionUnit(String uniformPath, ETestExecutionResult result, Double durationSeconds) {
		this.uniformPath = uniformPath;
		this.result = result;
		this.durationSeconds = durationSeconds;
	}

	/** @see #uniformPath */
	public String getUniformPath() {
		return uniformPath;
	}

	/** @see #result */
	public ETestExecutionResult getResult() {
		return result;
	}

	/** @see #durationSeconds */
	public Double getDurationSeconds() {
		return durationSeconds;
	}
}
