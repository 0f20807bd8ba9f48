package com.melnevo.index.backup.read;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the {@link BackupImportStatus} of every backup import, by the ID of the import. */
@Index(name = BackupImportStatusIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class BackupImportStatusIndex extends SerializationBasedValueIndexBase<BackupImportStatus>
		implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "backup-import-status";

	/** Constructor. */
	public BackupImportStatusIndex(IStore store) {
		super(store);
	}
}
