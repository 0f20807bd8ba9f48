package com.melnevo.index.blacklisting;

import com.melnevo.index.external.ExternalUploadIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/** Stages uploaded finding blacklistings per branch and commit, with a {@link FindingBlacklistInfo} per commit. */
@Index(name = FindingBlacklistStagingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.BACKUP })
public class FindingBlacklistStagingIndex extends ExternalUploadIndexBase<FindingBlacklistInfo> {

	/** The name of the index. */
	public static final String INDEX_NAME = "finding-blacklist-staging";

	/** Constructor. */
	public FindingBlacklistStagingIndex(IStore store) {
		super(store);
	}
}
