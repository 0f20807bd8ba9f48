package org.solmerio.engine.index.findings;

import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Index of the {@link FindingTypeDescription}s (the findings schema) by finding type id, one for all branches. */
@Index(name = FindingsSchemaIndex.INDEX_NAME)
public class FindingsSchemaIndex extends SerializationBasedValueIndexBase<FindingTypeDescription>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "findings-schema";

	/** Constructor. */
	public FindingsSchemaIndex(IStore store) {
		super(store);
	}

	/** Returns the descriptions of all finding types by type id. */
	public Map<String, FindingTypeDescription> getFindingsSchema() throws StorageException {
		return getAllEntries().toMap();
	}
}
