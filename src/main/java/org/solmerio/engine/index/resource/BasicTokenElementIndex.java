package org.solmerio.engine.index.resource;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index of the {@link BasicTokenElementInfo}s (uniform path, language, text and filter deletions of elements, without
 * tokens) by uniform path.
 */
@Index(name = BasicTokenElementIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class BasicTokenElementIndex extends SerializationBasedValueIndexBase<BasicTokenElementInfo>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "basic-content";

	/** Constructor. */
	public BasicTokenElementIndex(IStore store) {
		super(store);
	}
}
