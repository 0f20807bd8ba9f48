package org.solmerio.engine.index.run.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests the index of the analysis state of each branch. */
class BranchAnalysisStateIndexTest {

	/** Returns a commit on main at the timestamp. */
	private static CommitDescriptor main(long timestamp) {
		return new CommitDescriptor("main", timestamp);
	}

	/** Updates the state of main with the given finished and unfinished commits. */
	private static void updateMain(BranchAnalysisStateIndex index, List<CommitDescriptor> finished,
			Set<CommitDescriptor> unfinished) throws StorageException {
		index.updateBranchAnalysisStates(Set.of("main"), finished, unfinished, List.of());
	}

	/**
	 * Branches go from initial to live to history analysis at their earliest unfinished commit; a rollback only goes
	 * back, keeps its state until the branch is live again, and the overall timestamp follows.
	 */
	@Test
	void tracksStatesThroughAnalysisAndRollback() throws StorageException {
		BranchAnalysisStateIndex index = new BranchAnalysisStateIndex(new InMemoryStore());
		index.updateBranchAnalysisStates(Set.of("main", "dev"), List.of(main(100)),
				Set.of(main(150), main(120), new CommitDescriptor("other", 5)), List.of(new CommitDescriptor("dev", 50)));
		assertEquals(new AnalysisState(120L, EAnalysisState.INITIAL_ANALYSIS), index.getAnalysisState("main"));
		assertEquals(new AnalysisState(50L, EAnalysisState.INITIAL_ANALYSIS), index.getAnalysisState("dev"));
		assertEquals(null, index.getAnalysisState("other"));
		assertEquals(120L, index.getLatestOverallAnalysedTimestamp());

		updateMain(index, List.of(main(200)), Set.of());
		assertEquals(new AnalysisState(200L, EAnalysisState.LIVE_ANALYSIS), index.getAnalysisState("main"));
		updateMain(index, List.of(), Set.of(main(300)));
		assertEquals(new AnalysisState(300L, EAnalysisState.HISTORY_ANALYSIS), index.getAnalysisState("main"));

		index.performRollback(Map.of("main", 250L), UUID.randomUUID());
		index.performRollback(Map.of("main", 260L, "dev", 10L), UUID.randomUUID());
		assertEquals(new AnalysisState(250L, EAnalysisState.ROLLBACK_ANALYSIS), index.getAnalysisState("main"));
		assertEquals(new AnalysisState(10L, EAnalysisState.ROLLBACK_ANALYSIS), index.getAnalysisState("dev"));
		assertEquals(250L, index.getLatestOverallAnalysedTimestamp());

		updateMain(index, List.of(), Set.of(main(270)));
		assertEquals(new AnalysisState(270L, EAnalysisState.ROLLBACK_ANALYSIS), index.getAnalysisState("main"));
		updateMain(index, List.of(), Set.of());
		assertEquals(new AnalysisState(250L, EAnalysisState.LIVE_ANALYSIS), index.getAnalysisState("main"));
	}
}
