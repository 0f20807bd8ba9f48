package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;

import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the clones ({@link CloneInfo}) in each file by uniform path. */
@Index(name = CloneListIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class CloneListIndex extends SerializationBasedValueIndexBase<ArrayList<CloneInfo>> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "clone-list";

	/** Constructor. */
	public CloneListIndex(IStore store) {
		super(store);
	}
}
