package com.melnevo.index.backup.write;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the {@link BackupExportStatus} of each backup export by its id. */
@Index(name = BackupExportStatusIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class BackupExportStatusIndex extends SerializationBasedValueIndexBase<BackupExportStatus>
		implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "backup-export-status";

	/** Constructor. */
	public BackupExportStatusIndex(IStore store) {
		super(store);
	}
}
