package com.melnevo.index.testgap.assessment;

import java.util.ArrayList;
import java.util.List;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;
import com.melnevo.index.testgap.index.UnassessedTestGapData;
import com.melnevo.index.testgap.index.UnassessedTestGapData.UnassessedMethodData;

/**
 * Assesses test gap data relative to a baseline: a method changed after the baseline is a test gap unless it was
 * tested after its last change; an unchanged method is only checked for execution since the baseline.
 */
public class TgaAssessor {

	/** The baseline timestamp. */
	private final long baseline;

	/** Whether only the execution of methods is considered (states {@link ETestGapState#EXECUTED} and not). */
	private final boolean executionOnly;

	/** Whether only changed methods (churn) are included in the result. */
	private final boolean churn;

	/** Constructor. */
	public TgaAssessor(long baseline, boolean executionOnly, boolean churn) {
		this.baseline = baseline;
		this.executionOnly = executionOnly;
		this.churn = churn;
	}

	/** Assesses all methods of the given data. */
	public AssessedTgaData assess(UnassessedTestGapData data) {
		List<AssessedMethodData> assessedMethods = new ArrayList<>();
		for (UnassessedMethodData method : data.getMethods()) {
			ETgaAssessment assessment = assess(method);
			if (churn && !executionOnly && !assessment.isChanged()) {
				continue;
			}
			assessedMethods.add(new AssessedMethodData(method.getLocation(), method.getMethodName(), assessment,
					toTestGapState(assessment)));
		}
		return new AssessedTgaData(assessedMethods);
	}

	/** Assesses a single method. */
	private ETgaAssessment assess(UnassessedMethodData method) {
		boolean changed = method.getLastChangeTimestamp() > baseline;
		if (!changed) {
			boolean executed = method.isExecutedByCrossAnnotation() || method.getLastTestTimestamp() >= baseline;
			if (executed) {
				return ETgaAssessment.UNCHANGED_EXECUTED;
			}
			return ETgaAssessment.UNCHANGED_NOT_EXECUTED;
		}
		boolean tested = method.isExecutedByCrossAnnotation()
				|| method.getLastTestTimestamp() >= method.getLastChangeTimestamp();
		if (method.isAddedByLastChange()) {
			if (tested) {
				return ETgaAssessment.ADDED_TESTED;
			}
			return ETgaAssessment.ADDED_NOT_TESTED;
		}
		if (tested) {
			return ETgaAssessment.MODIFIED_TESTED;
		}
		return ETgaAssessment.MODIFIED_NOT_TESTED;
	}

	/** Returns the test gap state shown for the given assessment. */
	private ETestGapState toTestGapState(ETgaAssessment assessment) {
		if (executionOnly) {
			if (assessment.isExecuted()) {
				return ETestGapState.EXECUTED;
			}
			return ETestGapState.NOT_EXECUTED;
		}
		switch (assessment) {
		case ADDED_NOT_TESTED:
			return ETestGapState.UNTESTED_ADDITION;
		case MODIFIED_NOT_TESTED:
			return ETestGapState.UNTESTED_MODIFICATION;
		case ADDED_TESTED:
		case MODIFIED_TESTED:
			return ETestGapState.TESTED_CHURN;
		default:
			return ETestGapState.UNCHANGED;
		}
	}
}
