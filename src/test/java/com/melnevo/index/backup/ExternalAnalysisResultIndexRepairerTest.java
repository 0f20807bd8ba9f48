package com.melnevo.index.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.logging.NoOpLogger;

/** Tests the check of the commit chains of imported external analysis results. */
class ExternalAnalysisResultIndexRepairerTest {

	/** Writes the commit of branch "main" at the timestamp with the parent of "main" at the parent timestamp. */
	private static void commit(CompressingStore store, long timestamp, Long parentTimestamp) throws StorageException {
		byte[] parent = null;
		if (parentTimestamp != null) {
			parent = BranchedStoreUtils.createCommitName("main", parentTimestamp);
		}
		BranchedStoreUtils.writeCommit(
				new BranchCommitInfo(BranchedStoreUtils.createCommitName("main", timestamp), parent, timestamp), store);
	}

	/** A chain in which each commit follows the one before is consistent; the first deviating parent is reported. */
	@Test
	void reportsParentOfFirstCommitNotFollowingItsPredecessor() throws StorageException {
		CompressingStore store = new CompressingStore(new InMemoryStore());
		commit(store, 1, null);
		commit(store, 2, 1L);
		assertEquals(Map.of(), ExternalAnalysisResultIndexRepairer.validateStore(store, new NoOpLogger()));

		commit(store, 3, 1L);
		assertEquals(Map.of("main", 1L), ExternalAnalysisResultIndexRepairer.validateStore(store, new NoOpLogger()));
	}
}
