package com.melnevo.index.precommit;

import com.melnevo.index.external.ExternalUploadIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stages the latest {@link PreCommitUploadCommit} of each precommit branch until
 * the precommit change retriever has processed it.
 */
@Index(name = PreCommitUploadStagingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class PreCommitUploadStagingIndex extends ExternalUploadIndexBase<PreCommitUploadCommit> {

	/** The name of the index. */
	public static final String INDEX_NAME = "pre-commit-staging";

	/** Constructor. */
	public PreCommitUploadStagingIndex(IStore store) {
		super(store);
	}
}
