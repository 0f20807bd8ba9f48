package com.melnevo.index.dataflow;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;

/** The control flow graphs constructed for one element, together with the shallow entities they were built from. */
public class CfgConstructorResult {

	/** The control flow graphs (one per method), may be <code>null</code>. */
	private final List<ControlFlowGraph> graphs;

	/** The shallow entities of the element. */
	private final List<ShallowEntity> entities;

	/** Constructor. */
	public CfgConstructorResult(List<ControlFlowGraph> graphs, List<ShallowEntity> entities) {
		this.graphs = graphs;
		this.entities = entities;
	}

	/** Returns the control flow graphs (one per method), may be <code>null</code>. */
	public List<ControlFlowGraph> getGraphs() {
		return graphs;
	}

	/** Returns the shallow entities of the element. */
	public List<ShallowEntity> getEntities() {
		return entities;
	}
}
