package com.melnevo.service.testgap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.ETestGapState;

import java.util.EnumMap;
import java.util.Map;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Summary of a test gap analysis: the number of methods per test gap state. */
@ExportToJavaScript
public class TgaSummary {

	/** The number of methods per state. States without methods are not contained. */
	@JsonProperty("stateCounts")
	private final Map<ETestGapState, Integer> stateCounts = new EnumMap<>(ETestGapState.class);

	/** Constructor. */
	public TgaSummary(CounterSet<ETestGapState> states) {
		for (ETestGapState state : states.getKeys()) {
			stateCounts.put(state, states.getValue(state));
		}
	}

	/** Returns the number of methods in the given state. */
	public int getCount(ETestGapState state) {
		return stateCounts.getOrDefault(state, 0);
	}

	/** Returns the total number of methods. */
	public int getTotalCount() {
		return stateCounts.values().stream().mapToInt(Integer::intValue).sum();
	}
}
