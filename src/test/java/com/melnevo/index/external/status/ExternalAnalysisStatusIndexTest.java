package com.melnevo.index.external.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests the index of the processing states of external analysis uploads. */
class ExternalAnalysisStatusIndexTest {

	/** Creates a status of the commit in the given partitions; with a failed step if requested. */
	private static ExternalAnalysisStatusInfo status(CommitDescriptor commit, boolean upload, boolean failed,
			String... partitions) {
		ExternalAnalysisStatusInfo status = new ExternalAnalysisStatusInfo(commit, upload);
		for (String partition : partitions) {
			status.addPartition(partition);
		}
		status.addProcessingStep(new ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus.STORED, !failed));
		return status;
	}

	/**
	 * Partitions count their commits and failed commits; a new status of a commit drops the partitions it no longer
	 * names.
	 */
	@Test
	void countsCommitsAndErrorsPerPartition() throws StorageException {
		ExternalAnalysisStatusIndex index = new ExternalAnalysisStatusIndex(new InMemoryStore());
		CommitDescriptor first = new CommitDescriptor("main", 10);
		index.updateStatus(status(first, true, true, "unit", "lint"));
		index.updateStatus(status(new CommitDescriptor("main", 20), true, false, "unit"));

		Map<String, List<Integer>> counts = index.getPartitionInfos().stream().collect(Collectors.toMap(
				ExternalAnalysisPartitionInfo::getPartition, info -> List.of(info.getUploadCount(), info.getErrorCount())));
		assertEquals(Map.of("unit", List.of(2, 1), "lint", List.of(1, 1)), counts);
		assertTrue(index.getCommitsForPartition("unit").getSecond(0).hasErrors());

		index.updateStatus(status(first, true, false, "unit"));
		assertEquals(List.of(), index.getCommitsForPartition("lint").extractFirstList());
		assertEquals(List.of(first), index.getExternalAnalysisUploadsPerPartition(List.of("unit", "lint"), List.of(first))
				.getCollection("unit").stream().map(ExternalAnalysisCommitStatus::getCommit).toList());
	}

	/** A rollback removes the states of later commits that were not uploads, and keeps those before it. */
	@Test
	void rollbackRemovesLaterStatesOfNonUploads() throws StorageException {
		ExternalAnalysisStatusIndex index = new ExternalAnalysisStatusIndex(new InMemoryStore());
		CommitDescriptor kept = new CommitDescriptor("main", 10);
		CommitDescriptor later = new CommitDescriptor("main", 20);
		index.updateStatus(status(kept, false, false, "unit"));
		index.updateStatus(status(later, false, false, "unit"));

		index.performRollback(Map.of("main", 10L), UUID.randomUUID());

		assertNotNull(index.getStatus(kept));
		assertNull(index.getStatus(later));
		assertEquals(List.of(kept), index.getCommitsForPartition("unit").extractFirstList());
	}
}
