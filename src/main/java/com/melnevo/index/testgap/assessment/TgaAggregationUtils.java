package com.melnevo.index.testgap.assessment;

import java.util.List;

import org.solmerio.lib.commons.collections.CounterSet;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;

/** Aggregates assessed test gap data into counts per {@link ETestGapState} and ratios. */
public class TgaAggregationUtils {

	/** Utility class. */
	private TgaAggregationUtils() {
		// no instances
	}

	/** Counts the methods of the given data per test gap state. */
	public static CounterSet<ETestGapState> countStates(AssessedTgaData data) {
		return countStates(data.getMethods());
	}

	/** Counts the given methods per test gap state. */
	public static CounterSet<ETestGapState> countStates(List<AssessedMethodData> methods) {
		CounterSet<ETestGapState> states = new CounterSet<>();
		for (AssessedMethodData method : methods) {
			states.inc(method.getTestGapState());
		}
		return states;
	}

	/**
	 * Returns the key ratio of the given state counts: in execution-only mode the ratio of executed methods, otherwise
	 * the test gap ratio (untested changed methods among all changed methods). Returns 0 if there are no relevant
	 * methods.
	 */
	public static double calculateRatio(boolean executionOnly, CounterSet<ETestGapState> states) {
		if (executionOnly) {
			int executed = states.getValue(ETestGapState.EXECUTED);
			return ratio(executed, executed + states.getValue(ETestGapState.NOT_EXECUTED));
		}
		return ratio(countTestGaps(states), countChurn(states));
	}

	/** Returns the number of test gaps (untested additions and modifications). */
	public static int countTestGaps(CounterSet<ETestGapState> states) {
		return states.getValue(ETestGapState.UNTESTED_ADDITION) + states.getValue(ETestGapState.UNTESTED_MODIFICATION);
	}

	/** Returns the ratio of untested added methods among all changed methods (0 without changed methods). */
	public static double calculateUntestedAddedMethodsRatio(CounterSet<ETestGapState> states) {
		return ratio(states.getValue(ETestGapState.UNTESTED_ADDITION), countChurn(states));
	}

	/** Returns the ratio of untested modified methods among all changed methods (0 without changed methods). */
	public static double calculateUntestedChangedMethodsRatio(CounterSet<ETestGapState> states) {
		return ratio(states.getValue(ETestGapState.UNTESTED_MODIFICATION), countChurn(states));
	}

	/** Returns the number of changed methods (tested or not). */
	private static int countChurn(CounterSet<ETestGapState> states) {
		int churn = 0;
		for (ETestGapState state : ETestGapState.CHURN_TEST_GAP_TREE_MAP_STATES) {
			churn += states.getValue(state);
		}
		return churn;
	}

	/** Returns the ratio of the two counts, or 0 if the total is 0. */
	private static double ratio(int count, int total) {
		if (total == 0) {
			return 0;
		}
		return (double) count / total;
	}
}
