/*
 * Runs the code ownership processor over one commit and checks how the owners of three files
 * change. The test fills in-memory indexes and assigns them to the processor's fields directly:
 * the commit graph, the author's log entry, the changed files, their history, and two ownership
 * indexes. It calls init after every field is set, then process, and reads the results back from
 * the current ownership index. Each file covers one case: an added file, a deleted file, and a
 * moved file whose owners come from the older index.
 */
package com.melnevo.index.code_ownership;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.logging.NoOpLogger;

/** Tests the processor that keeps the owners of each file per commit. */
class CodeOwnershipSynchronizerTest {

	/** A logger of the execution that drops all messages. */
	private static class DroppingLogger extends NoOpLogger implements ISolmeRioLogger {
		// nothing to add
	}

	/**
	 * The author of a commit owns the files it adds; a moved file keeps the owners of its origin and gains the author;
	 * the ownership of deleted files is removed.
	 */
	@Test
	void updatesOwnersOfChangedFiles() throws SolmeRioException {
		// The commit on "main" at timestamp 100 is shared by every entry below, so all of them
		// describe the same change.
		CommitDescriptor commit = new CommitDescriptor("main", 100);
		CodeOwnershipSynchronizer synchronizer = new CodeOwnershipSynchronizer();
		synchronizer.commit = commit;
		synchronizer.commitDescriptorIndex = new CommitDescriptorIndex(new InMemoryStore());
		// The commit has no parents, so the processor sees it as a root commit.
		synchronizer.commitDescriptorIndex.addCommit(new ParentedCommitDescriptor(commit, List.of()));
		synchronizer.repositoryLogIndex = new RepositoryLogIndex(new InMemoryStore());
		// The log entry names "alice" as the author of the commit, so she is the owner the
		// processor adds.
		synchronizer.repositoryLogIndex.setEntry(new RepositoryLogEntry("r1", commit, "msg", "alice", 2, 0, 1, "git"));
		RepositoryLogFileIndex files = new RepositoryLogFileIndex(new InMemoryStore());
		// Only B.java carries the flag true, and the history index below also records B.java as
		// deleted.
		files.setEntries(List.of(new RepositoryLogFileEntry(commit, "A.java", false),
				new RepositoryLogFileEntry(commit, "B.java", true), new RepositoryLogFileEntry(commit, "C.java", false)));
		// Only the first of the two file log indexes is given; the second is null.
		synchronizer.setRepositoryLogFileIndexes(files, null);
		synchronizer.historyIndex = new ElementHistoryIndex(new InMemoryStore());
		synchronizer.historyIndex.setValue("A.java", new ElementHistoryEntry(commit, ERepositoryChangeType.ADD, null, null));
		synchronizer.historyIndex.setValue("B.java",
				new ElementHistoryEntry(commit, ERepositoryChangeType.DELETE, null, null));
		// C.java records its origin as Old.java at the earlier commit main@50, so its previous
		// owners are looked up under that name.
		synchronizer.historyIndex.setValue("C.java", new ElementHistoryEntry(commit, ERepositoryChangeType.ORIGIN_CHANGE,
				"Old.java", new CommitDescriptor("main", 50)));
		// The current index already has "bob" as the owner of B.java, so the later null check
		// shows that the deletion removes an existing entry.
		CodeOwnershipIndex current = new CodeOwnershipIndex(new InMemoryStore());
		current.setValue("B.java", CodeOwnershipData.fromAuthor("bob", 50, false));
		CodeOwnershipIndex old = new CodeOwnershipIndex(new InMemoryStore());
		// Old.java is stored only in the second index, so the "bob" owner of C.java can come only
		// from that index.
		old.setValue("Old.java", CodeOwnershipData.fromAuthor("bob", 50, false));
		synchronizer.setOwnershipIndexes(current, old);
		// Profiling and temporary files are not available; only the logger is real, and it drops
		// every message.
		synchronizer.init(new ISolmeRioProcessorInfo() {
			@Override
			public CanonicalFile getTempFile(String filename, String extension) {
				return null;
			}

			@Override
			public IProfilingMonitor getProfilingMonitor() {
				return null;
			}

			@Override
			public ISolmeRioLogger getLogger() {
				return new DroppingLogger();
			}
		});

		synchronizer.process();

		// A.java was added, so its only owner is the author, alice.
		assertEquals(Set.of("alice"), current.getValue("A.java").getCommitters());
		// C.java gets bob from Old.java in the older index, plus the author alice.
		assertEquals(Set.of("alice", "bob"), current.getValue("C.java").getCommitters());
		// B.java was deleted, so its earlier entry for bob is gone.
		assertNull(current.getValue("B.java"));
	}
}
