package com.melnevo.index.external.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests the index of the sessions in which external analysis results are uploaded. */
class ExternalAnalysisImportSessionIndexTest {

	/**
	 * A new session is found by its commit and is unscheduled until marked once; a commit has at most one session
	 * until that session is deleted.
	 */
	@Test
	void tracksSessionsFromCreationToDeletion() throws StorageException {
		ExternalAnalysisImportSessionIndex index = new ExternalAnalysisImportSessionIndex(new InMemoryStore());
		CommitDescriptor commit = new CommitDescriptor("main", 10);
		ExternalAnalysisSessionInfo session = index.createSessionInfoForCommit(commit, null, "bob", "upload", "unit",
				false);
		ExternalAnalysisSessionInfo other = index.createSessionInfoForCommit(new CommitDescriptor("main", 20), null,
				"bob", "upload", "unit", false);

		assertEquals(session.getSessionId(), index.getSessionIdByCommit(commit));
		assertEquals(List.of(other.getSessionId(), session.getSessionId()).stream().sorted().toList(),
				index.getAllSessionIds().stream().sorted().toList());
		assertThrows(StorageException.class,
				() -> index.createSessionInfoForCommit(commit, null, "eve", "again", "unit", false));
		assertTrue(index.markSessionAsScheduled(session));
		assertFalse(index.markSessionAsScheduled(session));
		assertEquals(List.of(other.getSessionId()), index.getAllUnscheduledSessionIds());

		index.deleteSession(other.getSessionId());
		assertTrue(index.getSessionInfo(other.getSessionId()).isEmpty());
		assertEquals(List.of(), index.getAllUnscheduledSessionIds());
		index.deleteSession(session.getSessionId());
		assertEquals(commit, index.createSessionInfoForCommit(commit, null, "eve", "again", "unit", false).getCommit());
	}

	/** Inserting infos into a session after it was marked as scheduled does not make it unscheduled again. */
	@Test
	void insertingInfosKeepsScheduledSessionScheduled() throws StorageException {
		ExternalAnalysisImportSessionIndex index = new ExternalAnalysisImportSessionIndex(new InMemoryStore());
		ExternalAnalysisSessionInfo session = index.createSessionInfoForCommit(new CommitDescriptor("main", 10), null,
				"bob", "upload", "unit", false);
		assertTrue(index.markSessionAsScheduled(session));

		index.insertImportInfos(session, List.of());
		assertEquals(List.of(), index.getAllUnscheduledSessionIds());
		assertFalse(index.markSessionAsScheduled(session));
	}
}
