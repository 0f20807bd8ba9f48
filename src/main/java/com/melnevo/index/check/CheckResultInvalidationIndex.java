package com.melnevo.index.check;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index whose keys are the uniform paths of files whose check results are invalid (because phase results they depend
 * on changed): its delta makes the {@link CheckProcessor} analyze these files again.
 */
@Index(name = CheckResultInvalidationIndex.NAME, options = { EStorageOption.BRANCHED })
public class CheckResultInvalidationIndex extends IndexBase implements IProjectIndex {

	/** The name of this index. */
	public static final String NAME = "check-result-invalidation";

	/** Constructor. */
	public CheckResultInvalidationIndex(IStore store) {
		super(store);
	}
}
