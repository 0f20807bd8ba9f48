package com.melnevo.index.precommit;

import com.melnevo.index.external.ExternalUploadIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stages the latest {@link PreCommitUploadCommit} of each precommit branch until
 * the precommit change retriever has processed it. The pre-commit service rolls the staged uploads back itself
 * before it schedules the rollback of the analysis, which keeps them.
 */
@Index(name = PreCommitUploadStagingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.NO_ROLLBACK })
public class PreCommitUploadStagingIndex extends ExternalUploadIndexBase<PreCommitUploadCommit> {

	/** The name of the index. */
	public static final String INDEX_NAME = "pre-commit-staging";

	/** Constructor. */
	public PreCommitUploadStagingIndex(IStore store) {
		super(store);
	}
}
