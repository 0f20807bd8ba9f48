package com.melnevo.index.testgap.trend;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Holds the test gap state of every method while a TGA trend is computed. It starts from the assessed baseline and
 * is updated with the changes of each later commit.
 */
public class TgaTrendDataCache {

	/** The test gap state of each method, by its location. */
	private final Map<MethodLocation, ETestGapState> states = new HashMap<>();

	/** Adds the assessed methods, replacing the state of methods already held. */
	public void addData(AssessedTgaData data) {
		for (AssessedMethodData method : data.getMethods()) {
			states.put(method.getLocation(), method.getTestGapState());
		}
	}

	/** Removes all methods of the given files (uniform paths). */
	public void invalidateFiles(Collection<String> uniformPaths) {
		Set<String> files = new HashSet<>(uniformPaths);
		states.keySet().removeIf(location -> files.contains(location.getUniformPath()));
	}

	/** Sets the given state for those of the given methods that the cache holds. */
	public void methodsHaveBeenCovered(Collection<MethodLocation> methods, ETestGapState coveredState) {
		for (MethodLocation method : methods) {
			states.replace(method, coveredState);
		}
	}

	/** Returns how many methods are in each test gap state. */
	public CounterSet<ETestGapState> countStates() {
		return new CounterSet<>(states.values());
	}
}
