package com.melnevo.index.issues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melnevo.index.requirements_tracing.index.SpecItemChangesIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex;
import com.melnevo.index.requirements_tracing.model.SpecItem;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.issue.IIssueHistoryIndex;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests the base of the issue tracker synchronizers through a synchronizer with fixed changes. */
class IssueTrackerSynchronizerBaseTest {

	/** A synchronizer that reports an update of A, B and C at time 50 and a deletion of B at time 60. */
	private static class FixedSynchronizer extends IssueTrackerSynchronizerBase<SpecItem> {

		/** The spec items. */
		private final SpecItemIndex index = new SpecItemIndex(new InMemoryStore());

		/** The history. */
		private final SpecItemHistoryIndex history = new SpecItemHistoryIndex(new InMemoryStore());

		@Override
		protected IIssueHistoryIndex<SpecItem> getIssueHistoryIndex() {
			return history;
		}

		@Override
		protected IssueIndexBase<SpecItem> getWorkItemIndex() {
			return index;
		}

		@Override
		protected void init() {
			// nothing to connect to
		}

		@Override
		protected WorkItemUpdateResult<SpecItem> retrieveUpdatedItems(long lastScanTimestamp) throws org.solmerio.engine.persistence.store.StorageException {
			return resultBuilder().addItems(List.of(item("A"), item("B"), item("C")), 50)
					.addDeletion(new MelnevoIssueId(connectorId, "B"), 60).build();
		}
	}

	/** Creates a spec item. */
	private static SpecItem item(String id) {
		return new SpecItem(new MelnevoIssue(id, "s", null, null, null, 1, 50, null, false, null, List.of(), List.of(), null), List.of(), List.of(), List.of(), List.of(), null, null);
	}

	/** Sets a private field of the base class. */
	private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
		Field field = IssueTrackerSynchronizerBase.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/**
	 * An internal run asks for a commit after the last scan; a run for a later commit applies the retrieved changes
	 * (later deletions win) to the unbranched work item index, its history and the last change; a run for an earlier
	 * commit records the stored changes of that commit as changed spec item paths. Unknown issues are found by
	 * external id.
	 */
	@Test
	void appliesRetrievedChanges() throws Exception {
		FixedSynchronizer synchronizer = new FixedSynchronizer();
		synchronizer.connectorId = "rtc";
		TempWorkItemIndex temp = new TempWorkItemIndex(new InMemoryStore());
		SpecItemChangesIndex changes = new SpecItemChangesIndex(new InMemoryStore());
		ExternalCredentialsIndex credentials = new ExternalCredentialsIndex(new InMemoryStore());
		credentials.setExternalCredentials(new ExternalCredentials("acc", "http://host", "u", "p", null));
		set(synchronizer, "tempWorkItemIndex", temp);
		set(synchronizer, "changesIndex", changes);
		set(synchronizer, "externalCredentialsIndex", credentials);
		set(synchronizer, "accountIdentifier", "acc");
		String branch = SpecItemIndex.matchRequirementsManagementConnectorIdToBranchName("rtc");

		synchronizer.setExecutionContext("p", null);
		assertEquals(new CommitDescriptor(branch, 1), new CommitDescriptor(synchronizer.run()));

		synchronizer.setExecutionContext("p", new CommitDescriptor(branch, 100));
		assertEquals(new CommitDescriptor(branch, 100), synchronizer.run());
		assertNull(synchronizer.index.getIssue("B"));
		assertEquals("A", synchronizer.index.getIssue("A").getId());
		assertEquals(60L, temp.getLastChange().getAsLong());
		assertEquals(java.util.Set.of("X"), synchronizer.filterToUnknownIssuesByExternalId(List.of("A", "X")));

		CommitDescriptor earlier = new CommitDescriptor(branch, 40);
		temp.storeChangesForCommit(earlier, List.of(new TempWorkItemIndex.WorkItemUpdate(item("C")),
				new TempWorkItemIndex.WorkItemUpdate(item("N")), new TempWorkItemIndex.WorkItemDeletion("B", 40)));
		synchronizer.setExecutionContext("p", earlier);
		assertEquals(earlier, synchronizer.run());
		List<RepositoryChangeEntry> recorded = changes.getChangedFiles(earlier);
		assertEquals(List.of("-spec-items-/C", "-spec-items-/N"), recorded.stream().map(RepositoryChangeEntry::getPath).toList());
		assertEquals(List.of(ERepositoryChangeType.EDIT, ERepositoryChangeType.ADD),
				recorded.stream().map(RepositoryChangeEntry::getChangeType).toList());
	}
}
