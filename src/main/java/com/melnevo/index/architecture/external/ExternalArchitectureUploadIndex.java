package com.melnevo.index.architecture.external;

import com.melnevo.index.external.ExternalUploadIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores uploads of architecture definitions, with an {@link ArchitectureUploadInfo} per upload commit.
 */
@Index(name = ExternalArchitectureUploadIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class ExternalArchitectureUploadIndex extends ExternalUploadIndexBase<ArchitectureUploadInfo> {

	/** The name of the index. */
	public static final String INDEX_NAME = "external-architecture-uploads";

	/** Constructor. */
	public ExternalArchitectureUploadIndex(IStore store) {
		super(store);
	}
}
