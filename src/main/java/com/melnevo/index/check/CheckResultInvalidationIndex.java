package com.melnevo.index.check;

import java.util.Collection;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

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

	/** Marks the files for analysis by the checks (each write is a change of the file's key). */
	public void invalidate(Collection<String> uniformPaths) throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<>();
		for (String uniformPath : uniformPaths) {
			keysValues.add(uniformPath, new byte[] { 1 });
		}
		store.putWithStrings(keysValues);
	}
}
