package org.solmerio.engine.index.baseline;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the {@link BaselineInfo}s of a project by name. */
@Index(name = BaselineIndex.INDEX_NAME, options = { EStorageOption.BACKUP })
public class BaselineIndex extends SerializationBasedValueIndexBase<BaselineInfo> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "baselines";

	/** Constructor. */
	public BaselineIndex(IStore store) {
		super(store);
	}
}
