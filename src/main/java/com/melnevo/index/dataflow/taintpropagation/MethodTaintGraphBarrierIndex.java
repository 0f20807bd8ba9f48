package com.melnevo.index.dataflow.taintpropagation;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Holds the last commit for which the method taint graphs of all changed elements were generated. */
@Index(name = "method-taint-graph-barrier")
public class MethodTaintGraphBarrierIndex extends SerializationBasedValueIndexBase<CommitDescriptor>
		implements IProjectIndex {

	/** The key of the commit. */
	private static final String COMMIT_KEY = "commit";

	/** Constructor. */
	public MethodTaintGraphBarrierIndex(IStore store) {
		super(store);
	}

	/** Records that the graphs are generated up to the commit. */
	public void modifyIndex(CommitDescriptor commit) throws StorageException {
		setValue(COMMIT_KEY, commit);
	}
}
