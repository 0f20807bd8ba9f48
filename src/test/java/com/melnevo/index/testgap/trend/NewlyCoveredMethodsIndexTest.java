package com.melnevo.index.testgap.trend;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.testgap.MethodLocation;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Tests the index of newly covered methods per commit and partition. */
class NewlyCoveredMethodsIndexTest {

	/** A method in file A. */
	private static final MethodLocation A = new MethodLocation("src/A.java", new OffsetBasedRegion(0, 10));

	/** Another method in file A. */
	private static final MethodLocation A2 = new MethodLocation("src/A.java", new OffsetBasedRegion(20, 30));

	/** A method in file B. */
	private static final MethodLocation B = new MethodLocation("src/B.java", new OffsetBasedRegion(5, 8));

	/** Locations stored in several calls are merged per partition and read back as the union. */
	@Test
	void mergesAndReadsPerPartition() throws StorageException {
		NewlyCoveredMethodsIndex index = new NewlyCoveredMethodsIndex(new InMemoryStore());
		CommitDescriptor commit = new CommitDescriptor("main", 10);
		index.storeMethodsAsNewlyCovered(commit, "unit", List.of(A));
		index.storeMethodsAsNewlyCovered(commit, Map.of("unit", List.of(A, A2), "system", List.of(B)));

		assertEquals(Set.of(A, A2), index.getNewlyCoveredMethodLocations(commit, List.of("unit")));
		assertEquals(Set.of(A, A2, B), index.getNewlyCoveredMethodLocations(commit, List.of("unit", "system")));
		assertEquals(Set.of(), index.getNewlyCoveredMethodLocations(commit, List.of("manual")));
		assertEquals(Set.of(), index.getNewlyCoveredMethodLocations(new CommitDescriptor("main", 11), List.of("unit")));
		assertEquals(Set.of("src/A.java", "src/B.java"), index.getUniformPathsWithNewlyCoveredMethodsInCommits(
				List.of(commit, new CommitDescriptor("main", 11))));
	}

	/** A rollback drops the later commits of the named branch and keeps its target and other branches. */
	@Test
	void rollbackKeepsEarlierCommitsAndOtherBranches() throws StorageException {
		NewlyCoveredMethodsIndex index = new NewlyCoveredMethodsIndex(new InMemoryStore());
		CommitDescriptor kept = new CommitDescriptor("main", 10);
		CommitDescriptor other = new CommitDescriptor("feature", 300);
		for (CommitDescriptor commit : List.of(kept, new CommitDescriptor("main", 20),
				new CommitDescriptor("main", 256), other)) {
			index.storeMethodsAsNewlyCovered(commit, "unit", List.of(A));
		}

		index.performRollback(Map.of("main", 10L), UUID.randomUUID());

		assertEquals(Set.of(kept, other), Set.copyOf(index.getAllKeys()));
	}
}
