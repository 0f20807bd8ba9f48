package com.melnevo.index.external.update;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores for each partition of external analysis results the commit at which it was last updated.
 */
@Index(name = ExternalResultsPartitionLastUpdateIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class ExternalResultsPartitionLastUpdateIndex extends SerializationBasedValueIndexBase<CommitDescriptor>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "external-results-partition-last-update";

	/** Constructor. */
	public ExternalResultsPartitionLastUpdateIndex(IStore store) {
		super(store);
	}

	/** Returns the commit of the last update by partition. */
	public Map<String, CommitDescriptor> getPartitionToLastUpdateMap() throws StorageException {
		return getAllEntries().toMap();
	}

	/** Returns the timestamp of the last update by partition. */
	public Map<String, Long> getPartitionToLastUpdateTimestampMap() throws StorageException {
		Map<String, Long> result = new HashMap<>();
		getPartitionToLastUpdateMap().forEach((partition, commit) -> result.put(partition, commit.getTimestamp()));
		return result;
	}

	/** Returns the partitions whose last update happened with the given commit. */
	public List<String> getPartitionsUpdatedWithCommit(CommitDescriptor commit) throws StorageException {
		PairList<String, CommitDescriptor> entries = getAllEntries();
		List<String> partitions = new ArrayList<>();
		for (int i = 0; i < entries.size(); i++) {
			CommitDescriptor lastUpdate = entries.getSecond(i);
			if (lastUpdate.getBranchName().equals(commit.getBranchName())
					&& lastUpdate.getTimestamp() == commit.getTimestamp()) {
				partitions.add(entries.getFirst(i));
			}
		}
		return partitions;
	}
}
