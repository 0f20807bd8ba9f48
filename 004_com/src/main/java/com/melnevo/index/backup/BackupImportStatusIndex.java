package com.melnevo.index.backup;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** An index that keeps track of the BackupImports. */
@Index(name = BackupImportStatusIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED})
public class BackupImportStatusIndex extends SerializationBasedValueIndexBase<BackupImportStatus>
		implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "baselines";

	/** Creates an instance of {@link BackupImportStatusIndex}. */
	public BackupImportStatusIndex(IStore store) {
		// Values are stored serialized and compressed per the annotation. BackupImportTrigger keys
		// them by import id.
		super(store);
	}

}
