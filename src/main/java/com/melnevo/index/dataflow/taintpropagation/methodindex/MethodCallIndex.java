package com.melnevo.index.dataflow.taintpropagation.methodindex;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the methods called by each method (or, as the inverse index, calling it), by method key. */
@Index(name = "method-calls")
public class MethodCallIndex extends SerializationBasedValueIndexBase<ArrayList<String>> implements IProjectIndex {

	/** Constructor. */
	public MethodCallIndex(IStore store) {
		super(store);
	}
}
