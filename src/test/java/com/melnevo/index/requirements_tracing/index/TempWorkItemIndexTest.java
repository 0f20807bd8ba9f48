package com.melnevo.index.requirements_tracing.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex.WorkItemChangeCache;
import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex.WorkItemChangeCacheFactory;
import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex.WorkItemDeletion;
import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex.WorkItemUpdate;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests the index of temporarily stored work item changes. */
class TempWorkItemIndexTest {

	/** Creates an issue with the given id and update time. */
	static MelnevoIssue issue(String id, long updated) {
		return new MelnevoIssue(id, "s", null, null, null, 1, updated, null, false, null, List.of(), List.of(), null);
	}

	/**
	 * Changes stored per commit are replayed in commit order up to an instant, deletions removing earlier updates;
	 * cache entries are not listed as commits and are dropped with their factory's caches.
	 */
	@Test
	void replaysStoredChangesAndClearsCaches() throws StorageException {
		TempWorkItemIndex index = new TempWorkItemIndex(new InMemoryStore());
		index.storeChangesForCommit(new CommitDescriptor("b", 10), List.of(new WorkItemUpdate(issue("A", 10)),
				new WorkItemUpdate(issue("B", 10))));
		index.storeChangesForCommit(new CommitDescriptor("b", 20), List.of(new WorkItemDeletion("A", 20)));
		index.setLastChange(20L);

		WorkItemChangeCacheFactory factory = index.getWorkItemChangeCacheFactory();
		WorkItemChangeCache cache = factory.createCache();
		cache.addChanges(Map.of(30L, List.of(new WorkItemUpdate(issue("C", 30)))));
		cache.freeze();
		assertThrows(IllegalStateException.class, () -> cache.addChanges(Map.of()));
		assertEquals("C", cache.getChanges().get(30L).get().get(0).getWorkItemId());

		assertEquals(Set.of("A", "B"), ids(index.getAllItems(MelnevoIssue.class, Instant.ofEpochMilli(20))));
		assertEquals(Set.of("B"), ids(index.getAllItems(MelnevoIssue.class, Instant.ofEpochMilli(21))));
		assertEquals(2, index.getAllCommits().size());
		assertEquals(20L, index.getLastChange().getAsLong());
		factory.clearCaches();
		index.removeChangesForCommit(new CommitDescriptor("b", 20));
		assertEquals(List.of(new CommitDescriptor("b", 10)), index.getAllCommits());
	}

	/** Returns the ids of the issues. */
	private static Set<String> ids(Set<MelnevoIssue> issues) {
		return issues.stream().map(MelnevoIssue::getId).collect(java.util.stream.Collectors.toSet());
	}
}
