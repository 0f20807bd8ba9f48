package org.solmerio.engine.controlflowgraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The variables that a single node of a control flow graph reads, writes, defines and
 * dereferences. Writes keep the order in which they were added, which is the order in which they
 * happen in the node.
 */
public class ReadWriteInfo {

	/** All writes of the node in order, including definitions. */
	private final List<VariableWrite> allWrites = new ArrayList<>();

	/** The writes that are also definitions (declarations) of their variable. */
	private final Map<VariableWrite, Boolean> definitions = new IdentityHashMap<>();

	/** The variables read by the node. */
	private final Set<String> reads = new LinkedHashSet<>();

	/** The variables dereferenced by the node (e.g. by member access). */
	private final Set<String> dereferences = new LinkedHashSet<>();

	/** Adds a write that does not declare its variable. */
	public void addWrite(VariableWrite write) {
		allWrites.add(write);
	}

	/** Adds a write that declares its variable (e.g. <code>int x = 5;</code>). */
	public void addDefinition(VariableWrite write) {
		allWrites.add(write);
		definitions.put(write, Boolean.TRUE);
	}

	/** Adds a read of the given variable. */
	public void addRead(String variable) {
		reads.add(variable);
	}

	/** Adds a dereference of the given variable. A dereference also counts as a read. */
	public void addDereference(String variable) {
		dereferences.add(variable);
		reads.add(variable);
	}

	/** Returns all writes of the node in order, including definitions. */
	public List<VariableWrite> getAllWrites() {
		return Collections.unmodifiableList(allWrites);
	}

	/** Returns the writes that are definitions of their variable, in order. */
	public List<VariableWrite> getDefinitions() {
		List<VariableWrite> result = new ArrayList<>();
		for (VariableWrite write : allWrites) {
			if (definitions.containsKey(write)) {
				result.add(write);
			}
		}
		return result;
	}

	/** Returns the variables read by the node. */
	public Set<String> getReads() {
		return Collections.unmodifiableSet(reads);
	}

	/** Returns the variables dereferenced by the node. */
	public Set<String> getDereferences() {
		return Collections.unmodifiableSet(dereferences);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "writes " + allWrites + ", reads " + reads + ", dereferences " + dereferences;
	}
}
