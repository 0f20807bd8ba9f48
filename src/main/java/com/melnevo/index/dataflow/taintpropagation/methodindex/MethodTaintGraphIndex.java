package com.melnevo.index.dataflow.taintpropagation.methodindex;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the taint graphs of the methods, by uniform path and method name (<code>path#method</code>). */
@Index(name = "method-taint-graphs")
public class MethodTaintGraphIndex extends SerializationBasedValueIndexBase<MethodTaintGraph> implements IProjectIndex {

	/** Constructor. */
	public MethodTaintGraphIndex(IStore store) {
		super(store);
	}
}
