package com.melnevo.index.dataflow;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The state of a path sensitive dataflow analysis at a node: the value of each variable and the variables that a
 * condition on every path to the node has checked for <code>null</code>.
 *
 * @param <V>
 *            the type of the values
 */
public class PathSensitiveAnalysisState<V> {

	/** The value of each variable. */
	private final Map<String, V> valueState;

	/** The variables that a condition on every path to the node has checked for <code>null</code>. */
	private final Set<String> nullCheckedVariables;

	/** Constructor. */
	public PathSensitiveAnalysisState(Map<String, V> valueState, Set<String> nullCheckedVariables) {
		this.valueState = Collections.unmodifiableMap(new HashMap<>(valueState));
		this.nullCheckedVariables = Collections.unmodifiableSet(new HashSet<>(nullCheckedVariables));
	}

	/** Returns the value of each variable. */
	public Map<String, V> getValueState() {
		return valueState;
	}

	/** Returns the variables that a condition on every path to the node has checked for <code>null</code>. */
	public Set<String> getNullCheckedVariables() {
		return nullCheckedVariables;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof PathSensitiveAnalysisState)) {
			return false;
		}
		PathSensitiveAnalysisState<?> otherState = (PathSensitiveAnalysisState<?>) other;
		return valueState.equals(otherState.valueState) && nullCheckedVariables.equals(otherState.nullCheckedVariables);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return valueState.hashCode() * 31 + nullCheckedVariables.hashCode();
	}
}
