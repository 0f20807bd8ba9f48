package com.melnevo.index.testimpact;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Records per commit which coverage units (tests) changed or were deleted with it, as a
 * {@link CoverageUnitChangeEntry}. The key is the commit as {@link CommitDescriptor#toTimestampBranchKey()}.
 */
@Index(name = CoverageUnitChangeIndex.INDEX_NAME)
public class CoverageUnitChangeIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "coverage-unit-changes";

	/** Constructor. */
	public CoverageUnitChangeIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the entries of the given commits, parallel to the commits: an entry is {@code null} if nothing is
	 * recorded for that commit.
	 */
	public List<CoverageUnitChangeEntry> getEntries(List<? extends CommitDescriptor> commits)
			throws StorageException {
		List<byte[]> keys = commits.stream().map(CommitDescriptor::toTimestampBranchKey).collect(Collectors.toList());
		return StorageUtils.deserializeValues(store.get(keys));
	}
}
