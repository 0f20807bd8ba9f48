package com.melnevo.index.issue_reference;

import java.util.ArrayList;

import org.solmerio.engine.index.issue_reference.IssueReference;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores, for each uniform path, the references from its code to issues and spec items ({@link IssueReference}s). */
@Index(name = IssueReferenceIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class IssueReferenceIndex extends SerializationBasedValueIndexBase<ArrayList<IssueReference>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "issue-references";

	/** Constructor. */
	public IssueReferenceIndex(IStore store) {
		super(store);
	}
}
