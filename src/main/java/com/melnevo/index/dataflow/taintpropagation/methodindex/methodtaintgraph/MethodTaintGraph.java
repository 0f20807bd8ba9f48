package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The taint graph of a method: which of its sources (parameters and used fields) flow into which sinks (the return
 * value {@link #RETURN_SINK}, written fields <code>field:NAME</code> and called methods <code>call:NAME</code>).
 */
public class MethodTaintGraph implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The sink of the return value. */
	public static final String RETURN_SINK = "return";

	/** The time of the commit the graph was generated for. */
	private final long timestamp;

	/** The sinks of each source, sorted. */
	private final TreeMap<String, TreeSet<String>> flows = new TreeMap<>();

	/** Creates a graph without flows for the commit time. */
	public MethodTaintGraph(long timestamp) {
		this.timestamp = timestamp;
	}

	/** Adds flows from the sources into the sink. */
	public void addFlows(Set<String> sources, String sink) {
		for (String source : sources) {
			flows.computeIfAbsent(source, key -> new TreeSet<>()).add(sink);
		}
	}

	/** Returns the time of the commit the graph was generated for. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the sinks of each source. */
	public Map<String, TreeSet<String>> getFlows() {
		return flows;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return flows.toString();
	}
}
