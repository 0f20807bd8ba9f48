package com.melnevo.index.blacklisting;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/**
 * Stores the blacklist entries of findings regardless of the branch they were blacklisted on, by finding id. Used to
 * carry blacklistings over to findings that reappear on another branch.
 */
@Index(name = BranchAgnosticFindingBlacklistIndex.INDEX_NAME, options = { EStorageOption.BACKUP })
public class BranchAgnosticFindingBlacklistIndex extends SerializationBasedValueIndexBase<FindingBlacklistInfo>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "branch-agnostic-finding-blacklist";

	/** Constructor. */
	public BranchAgnosticFindingBlacklistIndex(IStore store) {
		super(store);
	}

	/** Returns the blacklist entry of the finding with the given id on any branch, or {@code null}. */
	public FindingBlacklistInfo getExistingBlacklistInfo(String findingId) throws StorageException {
		return getValue(findingId);
	}

	/**
	 * Returns the blacklist entries of the findings with the given ids on any branch, in the same order, with
	 * {@code null} for findings without entry.
	 */
	public List<FindingBlacklistInfo> getExistingBlacklistInfos(List<String> findingIds) throws StorageException {
		return getValues(findingIds);
	}
}
